/*
 * Handles an actor's side of a UFO abduction. onStart places the UFO beside the actor and starts
 * an AbductionScript on it. onIdle then polls until both sides share the activity and hands
 * control to an approach activity. Both goingActivity fields hold the activity id, which binds the
 * UFO to the actor, and onDispose clears both. Subclasses can supply the start offset and the
 * approach activity.
 */
package app.abduction

import app.arena.DuelScripts
import app.arena.EndAction
import app.arena.ScriptArenaActor
import village.VillageArena

open class AbductionScenario(activityId: String) : ScriptArenaActor("abduction") {
    val ufo: Ufo by lazy {
        this.arena.ufo
    }
    var startAnimation: String? = null
    var endAnimation: String? = null
    private val activityId: String
    var xOffset: Float = 0f
    val activity: DuelScripts by lazy { createApproachActivity() }

    init {
        this.activityId = activityId
    }

    val arena: VillageArena
        get() = actorModel as VillageArena

    /**
     * While the UFO's goingActivity still equals the id, this waits in 500 ms steps. After that,
     * if both sides still report the activity active, the approach activity takes over. If either
     * side has dropped it, the scenario ends.
     */
    override fun onIdle() {
        if (ufo.isActivityActive(activityId) && arenaActor.isActivityActive(activityId)) {
            if (ufo.goingActivity == activityId) {
                addDelay(500L)
            } else {
                interaction = activity
            }
        } else {
            add(EndAction())
        }
    }

    override fun onPrepare() {
    }

    protected open fun createApproachActivity(): DuelScripts {
        return UfoPartnerActivity.ApproachActivity(this.ufo, arenaActor)
    }

    override fun onDispose() {
        arenaActor.clearActivity()
        ufo.clearActivity()
    }

    override fun onStart() {
        ufo.releaseResources()
        ufo.activate()
        arenaActor.goingActivity = activityId
        ufo.goingActivity = activityId
        ufo.levelId = arenaActor.levelId
        // Must run before the next line, which reads xOffset to place the UFO.
        applyStartOffset()
        ufo.worldX = arenaActor.worldX + xOffset
        // An actor that is not spawned skips placement and the UFO script and falls back to
        // startScript.
        if (arenaActor.isSpawned) {
            if (java.lang.Float.isNaN(arenaActor.worldX)) {
                throw IllegalStateException("actor worldX is NaN, name=" + actor.name)
            } else if (java.lang.Float.isNaN(ufo.worldX)) {
                throw IllegalStateException("Check failed.")
            } else {
                ufo.worldZ = arenaActor.worldZ
                // Projects the UFO's depth at projectionDistance to a screen height, which both
                // the height bone and the script receive.
                val height = ufo.requireProjector().toScreenY(Ufo.projectionDistance, ufo.worldZ)
                ufo.applyHeight(height)
                ufo.runScript(AbductionScript(arenaActor, activityId, height)) { ufo.clearActivity() }
                addCallback { arenaActor.enterGoingActivity() }
            }
        } else {
            startScript()
        }
    }

    /** Sets [xOffset], the UFO's start beside the actor, before the UFO is placed: the base keeps it. */
    protected open fun applyStartOffset() {
    }
}
