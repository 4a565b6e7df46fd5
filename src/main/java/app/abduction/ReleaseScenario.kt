/*
 * Does the reverse of the abduction and returns an actor. The UFO is placed at a given point,
 * loads, and plays an AbductionScript. onIdle waits as AbductionScenario does, then hands control
 * to a ReleaseActivity.
 */
package app.abduction

import app.arena.EndAction
import app.arena.ScriptArenaActor
import geometry.Point2
import village.VillageArena

class ReleaseScenario(private val pos: Point2, activityId: String) : ScriptArenaActor("released_by_ufo") {
    private val activityId: String = activityId
    val releaseActivity: UfoPartnerActivity.ReleaseActivity by lazy { UfoPartnerActivity.ReleaseActivity(this.ufo, this.arenaActor) }
    val ufo: Ufo by lazy { this.arena.ufo }
    /**
     * ReleaseActivity plays this once the UFO's start animation is done, so it must be set before
     * then.
     */
    lateinit var animRelease: String

    val arena: VillageArena
        get() = actorModel as VillageArena

    override fun onIdle() {
        if (ufo.isActivityActive(activityId) && arenaActor.isActivityActive(activityId)) {
            if (ufo.goingActivity == activityId) {
                addDelay(500L)
            } else {
                interaction = releaseActivity
            }
        } else {
            add(EndAction())
        }
    }

    override fun onDispose() {
        arenaActor.clearActivity()
        ufo.clearActivity()
    }

    override fun onStart() {
        // values[0] is used as x and values[1] as z.
        ufo.worldX = pos.values[0]
        ufo.worldZ = pos.values[1]
        val height = ufo.requireProjector().toScreenY(Ufo.projectionDistance, ufo.worldZ)
        arenaActor.goingActivity = activityId
        // The block runs after the UFO loads, so the height is computed beforehand from the z set
        // above. The callback below is queued without waiting for the load.
        ufo.loadAsync {
            ufo.releaseResources()
            ufo.activate()
            ufo.goingActivity = activityId
            ufo.applyHeight(height)
            ufo.runScript(AbductionScript(arenaActor, activityId, height)) { ufo.clearActivity() }
        }
        addCallback { arenaActor.enterGoingActivity() }
    }
}
