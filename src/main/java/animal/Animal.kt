/*
 * Base class for animal actors in a village arena. It adds gait and pose defaults, timing for
 * off-screen moves between levels, choice of leading leg, and speed blending between walk and run
 * on top of ArenaActor. A tap handler is registered while the actor is on the stage, and taps
 * reach onTapAction only while the village arena allows taps. The arena and level registry are
 * cast to village types, so any other arena or registry type fails at the first access. Subclasses
 * supply createPose and onTapAction.
 */
package animal

import app.arena.ArenaActor
import app.arena.ArenaLevel.LevelId
import app.arena.LevelCatalog
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.command.Command
import map.VillageLevel
import levels.VillageLevelRegistry
import math.MathUtils
import util.DirectionUtils
import rs.lib.mp.pixi.RsMotionEvent
import landscape.spine.SpineActor
import app.ids.Random
import village.VillageArena
import app.arena.ArenaLevel
import kotlin.math.abs

abstract class Animal(arena: BaseArena) : ArenaActor(arena) {
    /**
     * Script attached through [AnimalScript.attachScript]; cleared when that script finishes.
     */
    var animScript: ScriptArenaActor? = null

    private var stopped: Boolean = false

    private val enabled: Boolean = true

    private var canTurn = true

    var pose = CatPose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    init {
        idleSpeed = 1f
        stride = 1f
        diagonalViewSpeed = 1f
        lateralStride = 1f
        walkSpeed = Float.NaN
        // Leg 2 is also the fallback that resetLeadingLeg picks for most animations.
        leadingLeg = 2
    }

    fun poseActivity(pose: CatPose): Command = createPose(pose)

    /**
     * The default throws IllegalStateException, so poseActivity works only on subclasses that
     * override this.
     */
    protected open fun createPose(pose: CatPose): Command {
        error("Poses aren't supported by this animal")
    }

    /**
     * Returns 0 while the animal has no level (for example after resetState). Within the same
     * level the result is a random whole number of seconds in milliseconds. Across levels it is
     * the size difference divided by 0.1: sizes 300 and 250 give 50 / 0.1 = 500. A "run" gait then
     * keeps 20% of that, so 500 becomes 100.
     */
    fun durationTo(targetLevelId: LevelId): Long {
        if (levelId == ArenaLevel.LevelId.UNDEFINED_ID)
            return 0
        val duration: Long
        if (levelId == targetLevelId) {
            duration = Random.nextLong(1, 5) * 1000L
        } else {
            val factor = 0.1f
            val distance = abs(landscapeInfos.requireLevel(targetLevelId).size - landscapeInfos.requireLevel(levelId).size)
            duration = (distance / factor).toLong()
        }
        return if (gaitName == "run") (0.20f * duration).toLong() else duration
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    // Run transition animations are added.
    override fun getMoveAnimationNames(): Set<String> =
        super.getMoveAnimationNames() + setOf("run/from_walk", "run/to_walk")

    // Picks the leading leg from the current animation and its phase.
    override fun resetLeadingLeg() {
        // Phase is the fraction of the current loop of track 0. With no animation on track 0 the
        // leg stays unchanged.
        val name = trackNames[0]
        val track = trackAt(0) ?: return
        val phase = (track.trackTime / track.trackDuration) % 1f
        val leg = when (name) {
            buildAnimationName("default") -> {
                // Leg 2 is used before 0.3 or from 0.6 on, and leg 1 in between: phase 0.45 gives
                // 1, phase 0.7 gives 2. A NaN phase fails both tests and gives 2.
                if (phase < 0.30 || !(phase < 0.6)) 2 else 1
            }
            buildAnimationName("start"),
            buildAnimationName("end") -> 2
            buildAnimationName("start_left") -> 1
            buildAnimationName("start_right"),
            buildAnimationName("end_left"),
            buildAnimationName("end_right"),
            buildAnimationName("turn"),
            buildAnimationName("run_walk"),
            "idle/default" -> 2
            else -> 2
        }
        // For any direction other than 2, the chosen leg is swapped to its opposite.
        leadingLeg = if (direction != 2) DirectionUtils.opposite(leg) else leg
    }

    override fun getFramePhase(actorDirection: Int): Float {
        // Only an adjusted direction of 1 starts half a cycle in.
        return if (adjustDirection(actorDirection) == 1) 0.5f else 0f
    }

    override fun resetState() {
        super.resetState()
        isStanding = true
        pose = CatPose.STAND
        // An undefined level makes durationTo return 0 until a level is assigned again.
        levelId = ArenaLevel.LevelId.UNDEFINED_ID
    }

    override fun getSpeedForAnimation(name: String, progress: Float): Float {
        // Only walk speed is multiplied by effectiveScale. The two transition animations blend
        // with smoothStep, from_walk from this scaled walk speed toward runSpeed and to_walk the
        // reverse.
        val walkSpeed = walkSpeed * effectiveScale
        return when(name) {
            "run/from_walk" -> walkSpeed + (runSpeed - walkSpeed) * MathUtils.smoothStep(progress, 0f, 1f)
            "run/to_walk" -> runSpeed + (walkSpeed - runSpeed) * MathUtils.smoothStep(progress, 0f, 1f)
            else -> {
                super.getSpeedForAnimation(name, progress)
            }
        }
    }

    private fun onTap(v: RsMotionEvent) {
        // Taps arriving while the village arena has tapping off are dropped.
        if (!villageArena.tapEnabled) return
        onTapAction()
    }

    protected open fun onTapAction() {

    }

    /**
     * Returns 0 when the script is not an AnimalScript. Otherwise it is 0.5 × vx × (scaled
     * duration + 0.5) × scalePtr. With a 1 s animation, speed 1, vx 100 and scalePtr 1 this gives
     * 0.5 × 100 × 1.5 = 75, and 101.25 with inertia. A scaled duration at or below 1e-6 throws.
     */
    protected fun animationDistance(animName: String, vx: Float, scalePtr: Float): Float {
        val script = script as? AnimalScript ?: return 0f
        val LEFT_RIGHT = 0.5f

        // Scaled duration; a result near zero is treated as a missing animation, otherwise
        // half a second is added.
        val timeSec = spine.state.getAnimationDuration(animName) * script.getAnimationSpeed(0, animName)
        if (timeSec > 1.0e-6f) {
            val turnDistance = LEFT_RIGHT * vx * (timeSec + 0.5f) * scalePtr
            return when (script.commandFactory.inertiaMode) {
                SpineActor.InertiaMode.INERTIA -> turnDistance * 1.35f
                SpineActor.InertiaMode.NO_INERTIA -> turnDistance
            }
        } else throw IllegalStateException("probably animation $animName not found")
    }

    protected val villageArena: VillageArena
        get() = arena as VillageArena

    /**
     * Always true, since enabled is a constant.
     */
    override fun isPlayableFlag(): Boolean = enabled

    val villageLevel: VillageLevel
        get() = getLevelViewInfo() as VillageLevel

    val villageLevelMap: VillageLevelRegistry
        get() = landscapeInfos as VillageLevelRegistry

    /**
     * Looks up the neighbour of the current level in the given vertical direction. The result is
     * null when none exists, and requireLevel turns that into IllegalStateException.
     */
    fun findLevel(vDirection: Int): VillageLevel? {
        return LevelCatalog.findLevel(villageLevelMap.levels, levelId, vDirection) as VillageLevel?
    }

    fun requireLevel(vDirection: Int): VillageLevel = checkNotNull(findLevel(vDirection))

    /** Animation played on track 1 while the animal walks to a target; handed on to the target's script. */
    var heldAnimation: String? = null
        private set

    fun holdAnimation(name: String) {
        heldAnimation = name
        playAnimation(1, name, loop = true)
    }

    /**
     * Clears only the name; the looping animation on track 1 keeps playing.
     */
    fun releaseHeldAnimation() {
        heldAnimation = null
    }

    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    /** Flips the animal to face the other way. */
    fun mirror() {
        isMirrored = !isMirrored
    }

    fun setCanTurn(canTurn: Boolean) {
        this.canTurn = canTurn
    }

    companion object
}
