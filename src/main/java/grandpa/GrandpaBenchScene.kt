/*
 * Runs grandpa's bench routine. On enter he is put on the nearest walk-graph node, given a
 * scripted walk, seated, and set to feed the chickens. Each onIdle call then either queues one
 * more weighted idle action or, when wasSitting is set or more than 120 seconds have passed,
 * queues the get-up, delay, door-wait, sit and end sequence. The feeding action places chickens
 * once per run, halfway through its animation, using the sitAllowed flag shared with
 * PlayActionTask.
 */
package grandpa

import actor.command.DelayAction
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import app.arena.AnimationPlayer
import app.arena.EndAction
import app.command.ClearCommand
import app.command.Command
import app.ids.RandomPicker
import geometry.Point2
import landscape.spine.AnimationParams

class GrandpaBenchScene : ActorSceneBase("grandpa_bench_chicken_feed"), AnimationPlayer.EventListener {

    companion object {
    }


    private val benchAnims: Array<String>

    init {
        this.benchAnims = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    }

    private var wasSitting: Boolean = false


    // Set when an action starts, cleared once the yard has been triggered during feeding
    private var sitAllowed = true

    /**
     * Feeding the chickens has twice the weight of either plain idle.
     */
    private val idleSelector = RandomPicker(
        arrayOf(
            1f to "bench/bench_idle_1",
            1f to "bench/bench_idle_2",
            2f to "bench/bench_idle_feed_chicken"
        )
    )

    /**
     * Blending bench_sit into itself takes a fixed 0.1 s, and every other pair uses the base blend
     * time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == next && cur=="bench/bench_sit") return 0.1f
        return super.getBlendTime(cur, next)
    }

    fun onSceneEvent(e: AnimationPlayer.SceneEvent) {
    }

    /**
     * Each call queues one branch only, so the idle branch adds a single action and the next idle
     * call picks again.
     */
    override fun onIdle() {
        if (wasSitting || elapsedSeconds > 120f) {
            // Order matters: get up, walk to node 2, wait for the door, sit again, then end the scene.
            add(GetUpTask())
            add(DelayAction(2))
            add(WaitDoorCommand())
            add(SitTask())
            add(EndAction())
        } else {
            add(PlayActionTask(idleSelector.pick()))
        }
    }

    /**
     * The scene is removed from actorState only after the base teardown has run.
     */
    override fun onDispose() {
        super.onDispose()
        actorState.remove(this)
    }

    /**
     * Any event that is not a SceneEvent makes this cast throw ClassCastException.
     */
    override fun onEvent(e: Any?) {
        onSceneEvent((e as AnimationPlayer.SceneEvent))
    }

    override fun onEnter() {
        paused = false
        getNeighbors().add(arena.getGrandpaTrack())
        setPosition()
        // When getBlocked() is true, a ClearCommand goes into the queue ahead of the walk, sit and
        // feed commands.
        val allowed = (arenaActor as Grandpa).getBlocked().value
        if (allowed) {
            add(ClearCommand())
        }
        // The walk offset keeps grandpa's current world X and uses a fixed 65 for the second
        // coordinate.
        val offs = Point2(arenaActor.worldX, 65f)
        val command = ScriptedWalk(34)
        command.offset = offs
        add(command)
        add(SitTask())
        add(PlayActionTask("bench/bench_idle_feed_chicken"))
        // The walk, sit and feed commands are all queued before the base onEnter runs.
        super.onEnter()
    }

    /** Puts grandpa on the walk-graph node nearest to him, where his walk to the bench starts. */
    private fun setPosition() {
        placeAtWorld(nav.getNode(nav.findNearestNode(arenaActor.worldPositionXZ)).position)
    }

    /**
     * For bench_sit, moving backwards uses rotation/0 and moving forwards uses no rotation clip.
     * Every other walk clip goes to the base lookup.
     */
    override fun findRotationAnim(walkAnim: String, moveBackwards: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (moveBackwards) "rotation/0" else null
        }
        return super.findRotationAnim(walkAnim, moveBackwards)
    }

    /**
     * Plays one named clip on track 0 without looping, and finishes once the current entry on that
     * track reports complete.
     */
    inner class PlayActionTask(private val animName: String) : Command() {

        override val name: String = "action(" + animName + ")"

        override fun start() {
            // Resetting the flag here lets each new feeding action place chickens again.
            sitAllowed = true
            tracker.playNamed(0, animName, false)
        }

        override fun update(dt: Float) {
            val track = arenaActor.spine.state.getCurrent(0)
            if (animName == "bench/bench_idle_feed_chicken" && sitAllowed && track != null) {
                // Progress is a fraction of the clip. For example, a trackTime of 1.2 with a
                // duration of 2 gives 0.6, which passes 0.5, so chickens go to node 34's position.
                // The flag then drops so later frames don't place them again.
                val p = track.trackTime / track.trackDuration
                if (p > 0.5f) {
                    arena.chickenFlock.placeChickens(nav.getNode(34).position)
                    sitAllowed = false
                }
            }

            // applySpeed still runs in the frame where the task finishes.
            if (arenaActor.spine.state.getCurrent(0)?.isComplete == true) finish()
            applySpeed(dt)
        }
    }

    inner class SitTask : Command() {

        override val name: String = "sit"

        override fun start() {
            // benchAnims[0] is bench_sit, played once without looping.
            tracker.playNamed(0, benchAnims[0], false)
        }

        override fun update(dt: Float) {
            if (arenaActor.spine.state.getCurrent(0)?.isComplete == true) finish()
            applySpeed(dt)
        }
    }

    inner class GetUpTask : Command() {

        override val name: String = "getup"

        override fun start() {
            // Getting up reuses the bench_sit clip, but through AnimationParams with its last flag
            // set instead of playNamed.
            val params = AnimationParams("bench/bench_sit", false, false, true)
            tracker.playAnimation(0, params)
        }

        override fun update(dt: Float) {
            if (arenaActor.spine.state.getCurrent(0)?.isComplete == true) finish()
            applySpeed(dt)
        }
    }
}
