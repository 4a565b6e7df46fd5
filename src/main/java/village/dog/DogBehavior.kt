/*
 * Abstract base for dog scenes built on AnimalScript. It sets the command speed when constructed
 * and picks cross-fade times for named animation pairs. While a settle timer runs, it eases the
 * actor's height toward a target, and it refuses every level transition. A subclass fills
 * buildScript, which runs after the base start, and cleanup, which runs after the base dispose.
 * Two inner commands play a one-shot animation on track 0 or set the dog's walk flag, and small
 * helpers forward to the actor and the command factory.
 */
package village.dog

import animal.AnimalScript
import app.arena.ArenaLevel
import app.command.Command
import geometry.Point2
import kotlin.math.exp
import kotlin.math.min

abstract class DogBehavior(
    id: String = "dog",
) : AnimalScript(id) {
    companion object;

    init {
        // Runs in the base initializer before any subclass constructor body, so every dog scene
        // starts at speed 2.
        commandFactory.setSpeed(2f)
    }

    /**
     * Returns the cross-fade time (seconds) when transitioning from [cur] to [next].
     */
    override fun getBlendTime(cur: String, next: String): Float {
        // Rules are checked top to bottom and the first match wins, so order matters: idle/seat to
        // jump/default gets 0.5 from its exact pair before the general idle/ rule could give 0.3.
        // Leaving any entrance_script/ clip always cuts instantly. Pairs matching no rule fall
        // back to the parent's time.
        if (cur.startsWith("entrance_script/")) return 0f
        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f
        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == "walk/stay") return 0.25f
        if (cur == "run/default" && next == "walk/default") return 0.25f
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") return 0.1f
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") return 0.2f
        // Any entry into jump/default_head_stick not caught above fades over 0.3 s, whatever the
        // current clip.
        if (next == "jump/default_head_stick") return 0.3f
        if (cur == "idle/seat" && next == "jump/default") return 0.5f
        if (cur.startsWith("idle/") && next == "jump/default") return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == "jump/default" && next == "run/end") return 0.2f
        // These last rules look only at the next clip, so every pair rule above takes precedence
        // over them.
        if (next.startsWith("walk/tracks/")) return 0.35f
        if (next.startsWith("idle/tracks/head_stick")) return 0f
        if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) return 0.5f
        return super.getBlendTime(cur, next)
    }

    override fun onTick(delta: Long) {
        super.onTick(delta)
        // Converts milliseconds to seconds and caps the step at 0.1 s, so a 500 ms frame eases as
        // if only 100 ms passed.
        val dt = min(delta * 1e-3f, 0.1f)
        if (settleTimeLeft > 0f) {
            settleTimeLeft -= dt
            // Each tick keeps exp(-3·dt) of the remaining gap; at dt = 0.1 about 74% remains. The
            // timer may go below zero, which simply ends the easing.
            actor.worldZ = settleZ + (actor.worldZ - settleZ) * exp(-dt * 3f)
        }
    }

    /**
     * Denies every move between arena levels, whatever the pair.
     */
    override fun canTransition(from: ArenaLevel.LevelId, to: ArenaLevel.LevelId): Boolean = false

    /**
     * Seconds of easing left; only a positive value makes onTick change worldZ.
     */
    private var settleTimeLeft = 0f
    /**
     * Height that worldZ is pulled toward while settleTimeLeft is positive.
     */
    private var settleZ = 0f

    /**
     * Plays animationName once without looping on track 0 and advances that same track on each
     * update.
     */
    inner class AnimationAction(
        private val animationName: String,
    ) : Command() {
        private val actionTag = "action"

        override fun start() {
            // Resets head tracks before assigning new animation track
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                getSpineActor().clearAllTracks()
            }
            // Visibility is forced on at every start, so a previously hidden actor shows the new
            // clip.
            getSpineActor().isVisible = true
            getSpineActor().setAnimation(0, animationName, false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override val name: String
            get() = actionTag
    }

    /** Toggles `dog.setWalkEnabled(allowHead)`. */
    inner class HeadAllowAction(
        private val allowHead: Boolean,
    ) : Command() {
        /**
         * Includes the flag, giving allowHead(true) and allowHead(false) distinct names.
         */
        private val actionTag = "allowHead($allowHead)"

        override fun start() {
            dog.setWalkEnabled(allowHead)
            // Finishes right after applying the flag, so it needs no updates.
            finish()
        }

        override val name: String
            get() = actionTag
    }

    /**
     * Requires the script's actor to be a DogActor; the cast throws otherwise.
     */
    val dog: DogActor get() = actor as DogActor

    /** Queues the scene's commands when it starts. */
    open fun buildScript() {}

    /** Takes off what the scene put on the dog, when the scene is disposed. */
    open fun cleanup() {}

    override fun onDispose() {
        super.onDispose()
        cleanup()
    }

    override fun onStart() {
        super.onStart()
        buildScript()
    }

    private var restOffset: Point2 = Point2(0f)

    /** Skips the placement check (flag 1): the dog is put on its spot directly. */
    fun setSkipCheck(value: Boolean) {
        // Passing false does nothing, so flag 1 is never cleared here.
        if (value) setFlag(1)
    }

    /**
     * Each value the returned function receives is handed to the command factory as its inertia.
     */
    fun speedFunction(): app.motion.SpeedFunction = app.motion.SpeedFunction { commandFactory.setInertia(it) }

    fun setLeadingLeg(leg: Int) {
        animal.leadingLeg = leg
    }

    fun getVillage(): village.VillageArena = villageArena

    /**
     * Gives the JVM method the name dogActor so it does not clash with the getter generated for
     * the dog property.
     */
    @JvmName("dogActor")
    fun getDog(): DogActor = dog

    /** Queues the dog's change to [pose] (sitting down before it takes an item). */
    fun startDogSit(pose: animal.CatPose) = playPose(pose)
}
