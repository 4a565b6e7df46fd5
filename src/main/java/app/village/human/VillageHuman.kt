/*
 * Drives a village character's Spine rig: which body, hand and head animations play on which
 * tracks, where a carried item hangs, and which skin is shown for the current weather. Changes on
 * body track 0 reach onTrackStarted, which starts head animations on track 3, while
 * WalkLoopCommand re-syncs hand track 1 and step sounds on each walk loop and updateHeadLook,
 * called with a time delta, blends track 4 toward headTarget. Carry state (carryItem, carrySlot,
 * carrySlotName, carryBoneName) is read by attachCarryItem, the hand-name builders and the
 * direction setter, so flipping direction moves the item to the other hand. Skins are rebuilt only
 * once the rig is loaded and not disposed, and the weather and culture listeners live between
 * doStageAdded and doStageRemoved.
 */
package app.village.human

import app.arena.ArenaActor
import app.arena.BaseArena
import app.arena.DirectionUtil
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.command.Command
import app.ui.item.GuideItem
import app.ui.item.MapGuideItem
import id.CultureController
import math.MathUtils
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import geometry.Point2
import time.Clock
import util.DirectionUtils
import random.RandomUtil
import rs.core.MpLogger
import rs.core.event.BooleanSignal
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import time.units.AnimationNames
import time.units.DelegateFactory
import village.VillageArena
import village.VillageLandscape
import actor.command.ScriptedWalk
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

abstract class VillageHuman(arena: BaseArena) : ArenaActor(arena) {
    /** Back to the plain walk: no gait override, the walk gait. */
    fun resetGait() {
        // Clearing the override also makes playHeadAnimation fall back to the fixed head-track
        // table instead of the override's prefix.
        gaitOverride = null
        gaitName = "walk"
    }

    /** The village arena the human lives in. */
    val arena3: VillageArena
        get() = arena as VillageArena

    /**
     * Snapshot of an attached item, kept so reattachCarryItem can attach it again after the facing
     * changes; only name, type, pivot and angle are kept.
     */
    class CarryItem(
        private val name: String,
        private val type: Int,
        private val pivot: Point2,
        private val angle: Float
    ) {
        fun getAngle(): Float = angle
        fun getName(): String = name
        fun getPivot(): Point2 = pivot
        fun getType(): Int = type
    }

    /**
     * Read by onTrackStarted: RANDOM starts playHeadAnimation, RANDOM_FORWARD starts
     * playForwardHeadAnimation, and NONE and TARGET start nothing there.
     */
    enum class HeadMode {
        NONE, RANDOM, RANDOM_FORWARD, TARGET
    }

    /**
     * Per-walk-loop listener that keeps hand track 1 and the step sounds in step with the walk
     * clip on the body track.
     */
    private class WalkLoopCommand(
        private val human: VillageHuman,
        private val command: ScriptedWalk
    ) : GuideItem.TrackListener() {

        /**
         * While the human is busy, the hand track is stopped when the walk finishes.
         */
        override fun onComplete() {
            if (human.isBusy) {
                human.stopAnimation(1)
            }
        }

        override fun onLoopStart(walkTrack: SpineTrackEntry, index: Int) {
            // Each loop installs a fresh listener on the walk track, so the footstep handler is
            // tied to that entry; step_right, step and step_left give feet 2, 0 and 1 to
            // handleStepSound.
            walkTrack.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                // type 5 is a spine event on the walk track
                if (type == 5) {
                    when (eventName) {
                        "step_right" -> human.handleStepSound(2)
                        "step" -> human.handleStepSound(0)
                        "step_left" -> human.handleStepSound(1)
                    }
                }
            }

            // The walk track must have an animation name; checkNotNull throws otherwise.
            val aname = checkNotNull(walkTrack.animationName)
            val s = human.getHandAnimationName(aname)
            // An empty hand name means no hand clip fits the current carry and facing, so track 1
            // fades out over 0.2 s instead.
            if (s != "") {
                human.playAnimation(1, s, enqueue = false)
            } else {
                human.stopAnimation(1, 0.2f)
            }

            // When busy, the hand clip is replaced without mixing by the carry clip for the same
            // walk segment, e.g. walk/45 with a type 1 item in slot 1 facing 1 gives
            // tracks/hand/45/hand_carry_ plus that slot's name.
            if (human.isBusy) {
                val str = aname.substringAfterLast("/")
                val trackEntry = human.playAnimation(
                    1,
                    "tracks/hand/${str}/${human.getCarryAnimSuffix()}",
                    true,
                    mixDuration = 0.0f
                )
                // Starting at the leading leg's frame keeps the hand swing in phase with the body
                // stride.
                trackEntry.setFrame(human.getFrameForLeg(trackEntry, human.leadingLeg))
            }
        }
    }

    /**
     * Registers a map guide item whose callback turns each command into a WalkLoopCommand for this
     * human.
     */
    open class WalkLoopCommandFactory(human: VillageHuman, name: String) : MapGuideItem(name) {
        private val human: VillageHuman

        init {
            this.human = human
            // The callback casts the command to ScriptedWalk, so any other Command type throws
            // ClassCastException here.
            this.callback = { c: Command -> this.createCommand(c) }
        }

        private fun createCommand(c: Command): GuideItem.TrackListener {
            return WalkLoopCommand(human, c as ScriptedWalk)
        }
    }

    /**
     * Hand slot of the carried item, 0 when nothing is held; hasCarryItem treats any non-zero
     * value as carrying even without carryItem.
     */
    var carrySlot = 0
    var carryItem: CarryItem? = null
        private set
    var headFrozen = false
    /**
     * Slot and bone used for type 4 items; set through setCarryNames, and attachCarryItem throws
     * if they are still null for such an item.
     */
    private var carrySlotName: String? = null
    private var carryBoneName: String? = null
    var overrideSkin: String? = null
    private var variantIndex: Int = 0
    /**
     * Counts down by the deltas given to updateHeadLook; at zero or below it resets head look to
     * RANDOM.
     */
    var pendingCommand: DuelScripts? = null
    private var headCountdown = 0
    var headTarget: Actor? = null
    var targetWalk: ScriptedWalk? = null

    /** Label of the arena target the human is walking to. */
    var target: String? = null
    val eventDispatcher = BooleanSignal()
    private val defaultFrame = 1
    private val alwaysEnabled = true
    /**
     * Seeded from Clock.now() on first use, so the sequence of forward head turns differs per run.
     */
    private val randomizer: Random by lazy { createRandomizer() }
    /**
     * Changing the cloth or extra skin rebuilds the composite skin, but only once the rig is
     * loaded.
     */
    var clothSkin: String? by DelegateFactory.observable(null) { _: String? -> rebuildSkinIfReady() }
    var extraSkin: String? by DelegateFactory.observable(null) { _: String? -> rebuildSkinIfReady() }
    var overridableSkins: Array<String> = emptyArray()
    var hatSlots: Array<String> = emptyArray()
    /**
     * A null skeleton loads grandpa.skel; flipMode comes from variationIndices for the name and is
     * 1 when the name is missing or null.
     */
    var skeleton: String? by DelegateFactory.observable(null) { value: String? ->
        spine.setSkeleton((value ?: "grandpa") + ".skel")
        val variationIndex = value?.let { variationIndices[it] }
        flipMode = variationIndex ?: 1
        detectTurnAnimations()
    }
    protected var variationIndices: Map<String, Int> = emptyMap()
    /**
     * Toggling visibility sets every hat slot alpha to 1 or 0.
     */
    var isHatVisible: Boolean by DelegateFactory.observable(false) { _: Boolean -> updateSlotAlphas() }
    var transitionTime = 0.3f
        private set
    var headMode: HeadMode = HeadMode.RANDOM
        private set
    private val maxSlots = 8

    init {
        // Walk and run speeds start as NaN, so the walk start and end speed curves give NaN until
        // walkSpeed is assigned.
        idleSpeed = 50f
        walkSpeed = Float.NaN
        runSpeed = Float.NaN
        turnMode = SpineActor.TurnMode.BY_ANIMATION
        depthOffset = 10f
        isHatVisible = true
    }

    /**
     * Cycles variantName through getAnimationCandidates, wrapping by modulo; e.g. with 3
     * candidates and index 2 the next index is 0. An empty list makes the modulo throw
     * ArithmeticException.
     */
    fun advanceVariant(): Unit {
        variantIndex++
        val candidates = getAnimationCandidates()
        variantIndex = variantIndex % candidates.size
        variantName = candidates[variantIndex]
    }

    /**
     * Binds the script to this human, then after the async load frees resources, resets the script
     * and starts it through goThenRun.
     */
    fun cleanRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null): Unit {
        script.actor = this
        loadAsync {
            releaseResources()
            script.reset()
            goThenRun(script, callback)
        }
    }

    /**
     * If the script has a target, a GoTargetHumanCommand for that target with the same mask is run
     * instead, and the given script is not handed to runScript here.
     */
    fun goThenRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null) {
        script.actor = this
        var runnable = script
        val goal = script.target
        if (goal != null) {
            val goScript: ScriptArenaActor = GoTargetHumanCommand(goal)
            goScript.mask = script.mask
            runnable = goScript
        }
        runScript(runnable, callback)
    }

    private fun resolveClothSkin(): String = clothSkin ?: getDefaultSkin()

    /**
     * The override skin is used only when precipitation is active, overrideSkin is set and the
     * resolved cloth skin appears in overridableSkins; otherwise the cloth or default skin is
     * shown.
     */
    protected fun resolveRenderSkin(): String {
        val clothSkin = resolveClothSkin()
        val useOverride =
            context.weather.current.precipitation.isActive() && overrideSkin != null && overridableSkins.contains(clothSkin)
        return if (useOverride) checkNotNull(overrideSkin) else clothSkin
    }

    /**
     * Tries the plain name first, then the _left, _right, _start and _end variants, stopping at
     * the first non-zero angle; an animation whose real angle is 0 therefore falls through every
     * suffix and still returns 0.
     */
    override fun getAngleByAnimation(anim: String, time: Float, duration: Float): Int {
        var direction = directionFromName(anim, "", time, duration)
        if (direction == 0) direction = directionFromName(anim, "_left", time, duration)
        if (direction == 0) direction = directionFromName(anim, "_right", time, duration)
        if (direction == 0) direction = directionFromName(anim, "_start", time, duration)
        if (direction == 0) return directionFromName(anim, "_end", time, duration)
        return direction
    }

    // Angle of the body for a walk animation name with the given suffix, at time/duration
    private fun directionFromName(s: String, suffix: String, time: Float, duration: Float): Int {
        if (s.endsWith("/45$suffix") || s.endsWith("/diagonal_walk_45$suffix")) return 45
        if (s.endsWith("/90$suffix")) return 90
        if (s.endsWith("/from_45$suffix") || s.endsWith("/diagonal_walk_from_45$suffix")) return -45
        if (s.endsWith("/from_90$suffix")) return -90
        if (s.endsWith("/0_to_45$suffix")) return (time / duration * 45.0f).toInt()
        if (s.endsWith("/0_to_from_45$suffix")) return -(time / duration * 45.0f).toInt()
        if (s.endsWith("/45_to_0$suffix")) return ((1.0f - time / duration) * 45).toInt()
        if (s.endsWith("/from_45_to_0$suffix")) return -((1.0f - time / duration) * 45).toInt()
        if (s.endsWith("/0_to_90$suffix")) return (time / duration * 90).toInt()
        if (s.endsWith("/0_to_from_90$suffix")) return -(time / duration * 90).toInt()
        if (s.endsWith("/90_to_0$suffix")) return ((1.0f - time / duration) * 90).toInt()
        if (s.endsWith("/from_90_to_0$suffix")) return -((1.0f - time / duration) * 90).toInt()
        if (s.endsWith("/45_to_90$suffix")) return (time / duration * 45).toInt() + 45
        if (s.endsWith("/from_45_to_from_90$suffix")) return -45 - (time / duration * 45).toInt()
        if (s.endsWith("/90_to_45$suffix")) return 90 - (time / duration * 45).toInt()
        if (s.endsWith("/from_90_to_from_45$suffix")) return (time / duration * 45).toInt() - 90
        if (s.endsWith("/45_to_flip_45$suffix")) {
            // Rises from 45 to 90 at the midpoint and back to 45; e.g. time/duration 0.25 gives 90
            // - 0.5 * 45 = 67.
            return (90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (s.endsWith("/from_45_to_flip_from_45$suffix")) {
            return -(90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (s.endsWith("/90_to_flip_45$suffix")) return 90 - (time / duration * 45).toInt()
        if (s.endsWith("/from_90_to_flip_from_45$suffix")) return (time / duration * 45).toInt() - 90
        return 0
    }

    /**
     * Walk start ramps speed up, and every walk end variant, named or matching walk/..._end, ramps
     * it down; all other clips use the base speed.
     */
    override fun getSpeedForAnimation(name: String, progress: Float): Float {
        when (name) {
            "walk/start" -> return walkStartCurveValue(progress)
            "walk/end" -> return walkEndCurveValue(progress)
            "walk/end_right" -> return walkEndCurveValue(progress)
            "walk/end_left" -> return walkEndCurveValue(progress)
        }

        if (name.contains("walk/") && name.endsWith("_end")) {
            return walkEndCurveValue(progress)
        }
        return super.getSpeedForAnimation(name, progress)
    }

    /**
     * Clears the named item's skeletons and attachment entry even when it is not the current carry
     * item; the carry state is reset only when the names match.
     */
    fun removeItem(itemName: String): Unit {
        this.clearCarry(itemName)
        val carryItem = carryItem
        if (carryItem?.getName() == itemName) {
            this.carryItem = null
            carrySlot = 0
        }
    }

    override fun doExited() {
        resetState()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // onWeatherChange runs at once so the skin matches the weather as soon as the human is on
        // stage; the same bound references are removed in doStageRemoved.
        context.weather.onChange.add(::onWeatherChange)
        context.culture.onChange.add(::onCultureChange)
        onWeatherChange()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        context.weather.onChange.remove(::onWeatherChange)
        context.culture.onChange.remove(::onCultureChange)
    }

    override fun doTap(e: PointerEvent) {
        // Taps are ignored while the arena disables tapping; only ResidentHuman and VisitorHuman
        // forward their name to the context.
        if (!getVillageArena().tapEnabled) {
            return
        }

        val childName: String? =
            if (this is ResidentHuman || this is VisitorHuman) this.name else null
        childName?.let { context.handleActorTap(it) }
    }

    private fun onWeatherChange(e: Any? = null) {
        rebuildSkinIfReady()
        onSkinRebuilt()
    }

    private fun onCultureChange(culture: CultureController) {
        rebuildSkinIfReady()
    }

    override fun onInit() {
        super.onInit()
        updateSlotAlphas()
        // Preloads the step sounds for the current season so handleStepSound, which picks from the
        // same list, finds them loaded.
        val sounds = if (context.seasonId == "winter") snowStepSounds else grassStepSounds
        for (sound in sounds) {
            getVillageArena().loadArenaAsset("$sound.ogg")
        }
    }

    override fun onLoaded() {
        super.onLoaded()
        rebuildSkinIfReady()
        // The idle clip is chosen from the angle of whatever is on track 0, or idle/0 when the
        // track is empty.
        setAnimation(getIdleAnimation())
    }

    /**
     * Clearing skeleton and cloth skin after the base reset leaves the human with the
     * null-skeleton defaults.
     */
    override fun resetState() {
        super.resetState()
        skeleton = null
        clothSkin = null
    }

    fun isAlwaysEnabled(): Boolean = alwaysEnabled

    fun getDefaultFrame(): Int = defaultFrame

    /**
     * Dispatches the foot index (0 step, 1 left, 2 right) to eventDispatcher listeners, then plays
     * a random season step sound.
     */
    private fun handleStepSound(foot: Int) {
        eventDispatcher.dispatch(foot)
        val sounds = if (context.seasonId == "winter") snowStepSounds else grassStepSounds
        arenaSoundPlayer.playSound(RandomUtil.pick(sounds) + ".ogg")
    }

    fun clearCarryItemSlot(): Unit {
        val item = carryItem
        if (item != null) {
            clearCarry(item.getName())
        }
    }

    /**
     * Empties the configured carry slot plus all three hand slots, so whichever side the item was
     * on is cleared.
     */
    private fun clearCarry(itemName: String): Unit {
        val slotName = carrySlotName
        if (slotName != null) {
            spine.removeSkeletonFromSlot(slotName)
        }
        spine.removeSkeletonFromSlot("object_l")
        spine.removeSkeletonFromSlot("object_r")
        spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
    }

    /**
     * Turns the human around before calling lambda: first a rotation clip in the requested
     * direction, then one in the opposite direction, and if neither exists the facing is flipped
     * at once. A current script is required; checkNotNull throws without one.
     */
    fun flipThenRun(playForward: Boolean, nextAnim: String, lambda: () -> Unit): Unit {
        val script = checkNotNull(getCurrentScript())
        if (!hasTurnAnimation) {
            severe("=== " + name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim + "\". Animation can look weird")
            // Without turn animations the facing flips instantly, and the direction setter moves
            // any carried item to the other hand.
            direction = DirectionUtils.opposite(direction)
            lambda.invoke()
        } else {
            val elvisScript = asVillageScript(script)
            val primaryAnim = elvisScript.findRotationAnim(trackNames[0], playForward)
            if (primaryAnim != null && spine.state.hasAnimation(primaryAnim)) {
                elvisScript.playRotationThenNext(
                    primaryAnim,
                    nextAnim,
                    playForward
                ) { lambda.invoke() }
            } else {
                val fallbackAnim = elvisScript.findRotationAnim(trackNames[0], !playForward)
                if (fallbackAnim != null && spine.state.hasAnimation(fallbackAnim)) {
                    elvisScript.playRotationThenNext(
                        fallbackAnim,
                        nextAnim,
                        !playForward
                    ) { lambda.invoke() }
                } else {
                    // Clips ending in 90 are not logged when they have no rotation clip.
                    if (!trackNames[0].endsWith("90")) {
                        severe("=== " + name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim + "\". Animation can look weird")
                    }
                    direction = DirectionUtils.opposite(direction)
                    lambda.invoke()
                }
            }
        }
    }

    /**
     * A script that is not a ScriptHuman must wrap one as its subScript, or the cast throws.
     */
    private fun asVillageScript(script: Script): ScriptHuman {
        if (script is ScriptHuman) {
            return script
        }
        return script.subScript as ScriptHuman
    }

    protected abstract fun getDefaultSkin(): String

    abstract fun getWalkStartProgress(): Float

    abstract fun getWalkEndFrom(): Float

    abstract fun getWalkEndTo(): Float

    /**
     * Speed grows with the square root of progress: MathUtils.progress maps t using
     * getWalkStartProgress and 1, and e.g. an applied value of 0.25 gives half of walkSpeed *
     * effectiveScale.
     */
    private fun walkStartCurveValue(p1: Float): Float {
        val t = p1.coerceIn(0.0f, 1.0f)
        val applied = MathUtils.progress(t, getWalkStartProgress(), 1.0f)
        val base = walkSpeed * effectiveScale
        return (base - 0.0f) * applied.pow(0.5f) + 0.0f
    }

    /**
     * Speed falls linearly from walkSpeed * effectiveScale to 0 as the applied progress between
     * getWalkEndFrom and getWalkEndTo goes from 0 to 1; 0.5 gives half speed.
     */
    private fun walkEndCurveValue(p1: Float): Float {
        val t = p1.coerceIn(0.0f, 1.0f)
        val applied = MathUtils.progress(t, getWalkEndFrom(), getWalkEndTo())
        val base = walkSpeed * effectiveScale
        return base + (0.0f - base) * applied
    }

    protected abstract fun getAnimationCandidates(): List<String>

    /** The walk clips of the current gait, one per facing angle. */
    val walkAnims: List<String>
        get() = listOf("default", "0", "45", "90", "from_45", "from_90").map { buildAnimationName(it) }

    // The JVM name keeps it apart from SpineActor.directionSuffix's getter.
    @JvmName("getAngleSuffix")
    fun getDirectionSuffix(): String {
        // Both 45 and 135 map to "45" and 225 and 315 to "from_45"; any other angle, such as 180,
        // falls back to "0".
        return when (currentAngle) {
            0 -> "0"
            45, 135 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            else -> "0"
        }
    }

    private fun updateSlotAlphas(): Unit {
        for (slot in hatSlots) {
            spine.setSlotAlpha(slot, if (isHatVisible) 1.0f else 0.0f)
        }
    }

    /**
     * Maps body clips to the head-track folder that matches their facing; clips not listed return
     * null, and callers then use tracks/head2/0/.
     */
    private fun getHeadTrackPath(bodyAnim: String): String? {
        return when (bodyAnim) {
            "walk/90_to_90" -> "tracks/head2/45/"
            "walk/45_to_90" -> "tracks/head2/90/"
            "walk/0_to_45" -> "tracks/head2/45/"
            "home_in/direct", "home_in/scene" -> "tracks/head2/0/"
            "walk/0" -> "tracks/head2/0/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            "walk/45" -> "tracks/head2/45/"
            "walk/90" -> "tracks/head2/90/"
            else -> null
        }
    }

    /**
     * Plays a random head_left or head_right on track 3 and, on completion, calls itself with
     * restart false, forming an endless look-around loop while the script tracks heads.
     */
    private fun playHeadAnimation(restart: Boolean) {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null && script.headTracking) {
            val info = gaitOverride
            // A gait override supplies its own head folder by the current angle suffix, else the
            // body clip's folder; the final fallback is tracks/head2/0/.
            val headPath = (if (info != null) {
                info.prefix + "/tracks/head/" + getDirectionSuffix() + "/"
            } else {
                getHeadTrackPath(trackNames[0])
            }) ?: "tracks/head2/0/"
            val headAnim = headPath + listOf("head_left", "head_right").random()
            if (script.spineObject.state.hasAnimation(headAnim)) {
                val lastHead = trackNames[3].substringAfterLast('/')
                // An empty animation is queued first so the new head clip mixes in from rest over
                // transitionTime.
                script.spineObject.state.addEmptyAnimation(3, transitionTime, script.getBlendTime(lastHead, headAnim))
                val entry = script.tracker.playAnimation(
                    3,
                    AnimationParams(headAnim, false, !restart, false, script.getBlendTime(trackNames[3], headAnim), Float.NaN, additive = false)
                ) ?: return
                entry.runOnComplete { playHeadAnimation(false) }
            } else {
                // A missing clip is logged unless it is under the default folder, then the head
                // track fades out; in both branches track 4, the target look, is stopped.
                if (headPath != "tracks/head2/0/" && !spine.state.hasAnimation(headAnim)) {
                    severe("=== " + name + ": Head animation not found: " + headAnim)
                }
                script.tracker.stopTrack(3, 0.08f)
            }
            script.tracker.stopTrack(4, 0.08f)
        }
    }

    /**
     * Loops head turns around headTurns[1], the forward pose: each call first chains back to
     * forward from the current pose, then picks one of headTurns 0, 2 or 3 with equal odds and
     * calls itself again when that finishes.
     */
    private fun playForwardHeadAnimation() {
        val script = getCurrentScript() as? ScriptHuman
        if (script == null || !script.headTracking) {
            return
        }
        val forward = HumanAnims.headTurns[1]
        val next = when (randomizer.nextInt(3)) {
            0 -> HumanAnims.headTurns[0]
            1 -> HumanAnims.headTurns[2]
            else -> HumanAnims.headTurns[3]
        }
        val current = trackNames[3]
        if (current == HumanAnims.headTurns[0]) {
            script.tracker.playAnimation(3, AnimationParams(forward, false, true, false, script.getBlendTime(current, forward), Float.NaN, additive = false))
        } else if (current == HumanAnims.headTurns[2]) {
            script.tracker.playAnimation(3, AnimationParams(current, false, true, true, script.getBlendTime(current, current), Float.NaN, additive = false))
            script.tracker.playAnimation(3, AnimationParams(forward, false, true, false, 0.0f, Float.NaN, additive = false))
        } else if (current == HumanAnims.headTurns[3]) {
            script.tracker.playAnimation(3, AnimationParams(current, false, true, true, script.getBlendTime(current, current), Float.NaN, additive = false))
            script.tracker.playAnimation(3, AnimationParams(HumanAnims.headTurns[2], false, true, true, 0.0f, Float.NaN, additive = false))
            script.tracker.playAnimation(3, AnimationParams(forward, false, true, false, 0.0f, Float.NaN, additive = false))
        }
        val entry = when (next) {
            HumanAnims.headTurns[0] ->
                script.tracker.playAnimation(3, AnimationParams(next, false, true, false, script.getBlendTime(forward, next), Float.NaN, additive = false))
            HumanAnims.headTurns[2] ->
                script.tracker.playAnimation(3, AnimationParams(next, false, true, false, script.getBlendTime(forward, next), Float.NaN, additive = false))
            HumanAnims.headTurns[3] -> {
                script.tracker.playAnimation(3, AnimationParams(HumanAnims.headTurns[2], false, true, false, script.getBlendTime(forward, HumanAnims.headTurns[2]), Float.NaN, additive = false))
                script.tracker.playAnimation(3, AnimationParams(next, false, true, false, 0.0f, Float.NaN, additive = false))
            }
            else -> null
        }
        // Throws if the tracker returned no entry for the chosen turn, since the loop could not be
        // scheduled.
        checkNotNull(entry) { "track is null, name2=$next" }
        entry.runOnComplete { playForwardHeadAnimation() }
        script.tracker.stopTrack(4, 0.08f)
    }

    /**
     * Per tick: reduces the countdown by delta, and when it expires switches to RANDOM head mode
     * and restarts the look-around. Then, if a head target is set, blends a left or right head
     * clip on track 4 toward the target.
     */
    fun updateHeadLook(delta: Int): Unit {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null) {
            headCountdown -= delta
            if (headCountdown <= 0) {
                // setHeadVariation also clears headTarget and sets the countdown back to
                // Int.MAX_VALUE, so the target block below is skipped after expiry.
                setHeadVariation(HeadMode.RANDOM)
                playHeadAnimation(true)
            }

            val targetActor = headTarget
            if (targetActor != null) {
                val animationName = getHeadTrackPath(trackNames[0])
                val headFacing = animationName ?: "tracks/head2/0/"
                val angle = getAnimationAngle(trackNames[0])
                // A body angle of zero is replaced by 30 as the reference yaw.
                val normalizedAngle = if (abs(angle) < 1.0E-6f) 30 else angle
                val rootPoint =
                    script.toImageSpace(worldPositionXZ.plus(Point2(0.0f, 50.0f)))
                val targetPoint =
                    script.toImageSpace(Point2(targetActor.worldX, targetActor.worldZ)).minus(rootPoint).normalize()
                // Mirroring x by the facing sign makes yaw relative to the way the body faces;
                // atan2 gives radians, converted to degrees.
                targetPoint.x = targetPoint.x * DirectionUtils.sign(direction)
                val yaw = atan2(
                    targetPoint.y,
                    targetPoint.x
                ) * 57.29578f
                // Yaw offset from the body angle is scaled so 45 degrees is full strength and
                // clamped to [-1, 1]; e.g. yaw 48 with reference 30 gives 0.4, choosing head_left
                // at alpha 0.4.
                val normalizedYaw = min(max((yaw - normalizedAngle) / 45.0f, -1.0f), 1.0f)
                val side = if (normalizedYaw > 0.0f) 0 else 1
                val trackName = headFacing + arrayOf("head_left", "head_right")[side]
                // The clip is only restarted when the side changes; the alpha is updated every
                // tick.
                if (trackNames[4] != trackName) {
                    script.tracker.playAnimation(
                        4,
                        AnimationParams(
                            trackName,
                            false,
                            false,
                            false,
                            0.0f,
                            Float.NaN,
                            additive = false
                        )
                    )
                }
                trackAt(4)?.setAlpha(abs(normalizedYaw))
            }
        }
    }

    protected open fun onSkinRebuilt(): Unit {}

    /**
     * Flips the facing, which through the direction setter also reattaches the carried item, then
     * puts the body clip at the leading leg's frame and restarts the hand clip for the same
     * segment at that frame. Track 0 must be playing.
     */
    fun syncHandWithBody(): Unit {
        this.direction = DirectionUtils.opposite(direction)
        val current = checkNotNull(spine.state.getCurrent(0))
        val frame = this.getFrameForLeg(current, this.leadingLeg)
        current.setFrame(frame)
        val bodyAnim = checkNotNull(current.animationName)
        val tempSuffix = bodyAnim.substringAfterLast("/")
        this.clearTrack(1)
        val handAnim = this.playAnimation(1, "tracks/hand/$tempSuffix/" + this.getCarryAnimSuffix())
        handAnim.setFrame(this.getFrameForLeg(handAnim, this.leadingLeg))
    }

    /**
     * Buckets the body angle: 60 and up gives idle/90, 20 to 59 idle/45, -20 to 19 idle/0, -60 to
     * -21 idle/from_45 and lower idle/from_90; e.g. 30 gives idle/45.
     */
    fun getIdleAnimation(): String {
        val trackEntry = spine.state.getCurrent(0)
        if (trackEntry == null) {
            return "idle/0"
        }
        val trackAngleDegrees = getAngleOfTrack(trackEntry)
        return when {
            trackAngleDegrees >= 60 -> "idle/90"
            trackAngleDegrees >= 20 -> "idle/45"
            trackAngleDegrees >= -20 -> "idle/0"
            trackAngleDegrees >= -60 -> "idle/from_45"
            else -> "idle/from_90"
        }
    }

    /**
     * Distance = f1 * 0.5 * clip duration * playback speed * f2, times 1.35 under inertia; e.g. f1
     * 1, duration 2 s, speed 1, f2 10 gives 10, or 13.5 with inertia. Without a ScriptHuman it
     * returns 0.
     */
    protected fun computeSlideDistance(animName: String, f1: Float, f2: Float): Float {
        val script = (getCurrentScript() as? ScriptHuman) ?: return 0f

        val progress = f1 * 0.5f
        val base = spine.state.getAnimationDuration(animName)
        val scale = script.getAnimationSpeed(0, animName)
        val delta = base * scale
        if (delta > 1.0E-6f) {
            val positionDelta = progress * delta * f2
            return when (script.commandFactory.inertiaMode) {
                SpineActor.InertiaMode.INERTIA -> positionDelta * 1.35f
                SpineActor.InertiaMode.NO_INERTIA -> positionDelta
            }
        } else {
            // A near-zero duration times speed is treated as a missing clip and throws with the
            // skeleton and load state.
            throw IllegalStateException("probably animation $animName not found, skeleton=${spine.atlasSkeletonsHash}, loaded=${spine.isLoaded}")
        }
    }

    /**
     * Only track 0 starts matter: when the script supports head tracks for the new clip, the head
     * animation starts if track 3 is empty or the hand sequence changes between known sequences;
     * otherwise head tracks 3 and 4 fade out.
     */
    override fun onTrackStarted(track: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null) {
            val previous = trackNames[track]
            val bodyEntry = trackAt(0)
            if (track == 0) {
                if (bodyEntry != null && script.supportsHeadTracks(data.animationName)) {
                    val previousHand = getAnimationNameOfHandSequence(previous)
                    val nextHand = getAnimationNameOfHandSequence(data.animationName)
                    if (trackNames[3].isEmpty() || previousHand != null && nextHand != null && nextHand != previousHand) {
                        when (headMode) {
                            HeadMode.NONE, HeadMode.TARGET -> {}
                            HeadMode.RANDOM -> playHeadAnimation(true)
                            HeadMode.RANDOM_FORWARD -> playForwardHeadAnimation()
                        }
                    }
                } else {
                    script.tracker.stopTrack(3, 0.08f)
                    script.tracker.stopTrack(4, 0.08f)
                }
            }
        }
    }

    /**
     * Picks the leg that leads at the current point of the body clip, stored as a frame index for
     * the hand and body sync; with no body track it uses the default frame.
     */
    fun updateLeadingLeg() {
        val anim = trackNames[0]
        val entry = trackAt(0)
        if (entry == null) {
            leadingLeg = getDefaultFrame()
            return
        }
        // Progress is the fraction of the current loop, so looping clips restart from 0 each
        // cycle.
        val progress = entry.trackTime / entry.trackDuration % 1.0f
        var leg = 2
        val isTransition = anim.contains("_to_")
        val side = anim.substringAfterLast("_")
        val isWalk = arrayOf(
            buildAnimationName("default"),
            buildAnimationName("0"),
            buildAnimationName("45"),
            buildAnimationName("90"),
            buildAnimationName("from_45"),
            buildAnimationName("from_90")
        ).contains(anim)
        val isStart = anim.endsWith("start")
        var frame = getDefaultFrame()
        if (!isWalk && !isTransition) {
            if (isStart) {
                frame = 1
            }
        } else {
            // In a walk or transition, leg 1 leads before 30% and from 60% of the loop, leg 2 in
            // between; e.g. 0.45 gives leg 2.
            if (progress < 0.3 || !(progress < 0.6)) {
                leg = 1
            }
            // Transition clips whose name ends in _right mirror the leg choice.
            frame = if (isTransition && side == "right") DirectionUtils.opposite(leg) else leg
        }
        if (anim == "home_out/default") {
            frame = 1
        }
        // A computed frame of 0 is never kept; it becomes 1.
        leadingLeg = if (frame != 0) frame else 1
    }

    fun isContextReady2(): Boolean = isContextReady

    /**
     * Reattaches by name with the stored slot, type, pivot and angle; scale, offset and zOffset
     * take attachCarryItem's defaults and no actor is passed.
     */
    fun reattachCarryItem(): Unit {
        val item = carryItem ?: return
        attachCarryItem(
            carrySlot,
            item.getType(),
            item.getName(),
            pivot = item.getPivot(),
            angle = item.getAngle()
        )
    }

    /**
     * Converts a screen-space step of the given length in a direction into a world offset: it
     * measures how many screen units the distance spans along world X and Z, moves the projected
     * position by that amount along the direction vector, and unprojects.
     */
    fun calcItemWorldPosition(direction: Int, distance: Float): Point2 {
        val frame = requireProjector()
        val dirVec = DirectionUtil.toVector(direction)
        val origin = frame.project(worldPositionXZ)
        val rightOffset =
            frame.project(worldPositionXZ.plus(Point2(distance, 0.0f)))
        val width = rightOffset.x - origin.x
        val leftOffset =
            frame.project(worldPositionXZ.plus(Point2(0.0f, distance)))
        val height = leftOffset.y - origin.y
        val ps: Float =
            if (DirectionUtil.isVertical(direction)) height else width
        val y = origin.y + abs(height) * dirVec.y
        val worldPos = frame.unproject(Point2(origin.x + abs(ps) * dirVec.x, y))
        return worldPos.minus(worldPositionXZ)
    }

    override fun getDirectionVector(): Point2 {
        val frame = requireProjector()
        val angle = currentAngle
        val dirVec = DirectionUtil.toVector(angle)
        // Takes a 100-unit screen step along the current angle, unprojects it and returns the
        // normalized world direction from the human's position.
        return frame.unproject(Point2(x, y).plus(dirVec.scale(100.0f))).minus(worldPositionXZ).normalize()
    }

    /**
     * Records the item for later reattachment and attaches it at once; startOffset becomes the
     * attach offset.
     */
    fun addCarryItem(
        slot: Int,
        type: Int,
        itemName: String,
        actor: Actor?,
        scaleX: Float,
        scaleY: Float,
        pivot: Point2 = Point2(0.0f),
        startOffset: Point2 = Point2(0.0f),
        zOffset: Float = 0.0f,
        angle: Float = 0.0f
    ): Unit {
        carrySlot = slot
        carryItem = CarryItem(itemName, type, Point2(pivot), angle)
        attachCarryItem(
            slot, type, itemName, actor, scaleX, scaleY, pivot,
            startOffset, zOffset, angle
        )
    }

    fun hasCarryItem(): Boolean = carryItem != null || carrySlot != 0

    /**
     * The first parameter is the hand slot, mirrored when the human's facing is not 1, so the item
     * stays in the same hand relative to the body.
     */
    private fun attachCarryItem(
        direction: Int,
        type: Int,
        itemName: String,
        actor: Actor? = null,
        scaleX: Float = 1.0f,
        scaleY: Float = 1.0f,
        pivot: Point2 = Point2(0.0f),
        offset: Point2 = Point2(0.0f),
        zOffset: Float = 0.0f,
        angle: Float = 0.0f
    ): Unit {
        val resolvedDirection =
            if (this.direction != 1) DirectionUtils.opposite(direction) else direction
        // Type 3 always uses center_obj, type 4 the configured slot and bone, and every other type
        // object_l or object_r by resolved slot.
        val suffix = checkNotNull(
            if (type == 3) "center_obj" else if (type == 4) carrySlotName else if (resolvedDirection == 1) "object_l" else "object_r"
        )
        val bone = checkNotNull(
            if (type == 3) "center_obj" else if (type == 4) carryBoneName else if (resolvedDirection == 1) "object_l" else "object_r"
        )
        // Every type except 3 and 4 gets an extra 90 degrees of rotation.
        val angleOffset =
            if (type == 1 || (type != 3 && type != 4)) 90.0f else 0.0f
        val rotatedAngle = angle + angleOffset

        // The pivot is rotated by the final angle so it follows the item's rotation; e.g. pivot
        // (10, 0) with a type 1 item at angle 0 becomes about (0, 10).
        val basePivot = pivot.copy()
        val rad = Math.toRadians(rotatedAngle.toDouble())
        val sin = sin(rad).toFloat()
        val cos = cos(rad).toFloat()
        val px = basePivot.x
        val py = basePivot.y
        basePivot.x = px * cos - py * sin
        basePivot.y = px * sin + py * cos

        if (MpLogger.rd && verbose) {
            p("===" + name + ".attachItemToHand(slot=" + suffix + " bone=" + bone + " item=" + itemName + " angle=" + rotatedAngle + ")")
        }

        // A given actor must be a SpineActor; it is attached directly, else the item is attached
        // by its name.
        if (actor != null) {
            check(actor is SpineActor)
            attachActorToSlot(
                suffix, bone, scaleX, scaleY, rotatedAngle, offset.x, offset.y,
                basePivot.x, basePivot.y, zOffset, true, actor
            )
            return
        }
        attachActorToSlot(
            suffix, bone, scaleX, scaleY, rotatedAngle, offset.x, offset.y,
            basePivot.x, basePivot.y, zOffset, true, itemName
        )
    }

    /**
     * Maps body clips to hand-track folders; walk clips reuse their suffix, e.g. walk/45_to_90
     * gives tracks/hand/45_to_90/, and other unmapped clips give null.
     */
    fun getAnimationNameOfHandSequence(baseAnim: String): String? {
        val trackName = when (baseAnim) {
            "home_in/direct" -> "home_in_direct"
            "home_in/scene" -> "home_in_scene"
            "rotation/0" -> "rotation"
            "rotation/from_45" -> "rotation_from_45"
            "rotation/45" -> "rotation_45"
            else -> null
        }

        if (trackName != null) {
            return "tracks/hand/$trackName/"
        }

        return if (baseAnim.startsWith("walk/")) {
            "tracks/hand/" + baseAnim.substringAfter("walk/") + "/"
        } else null
    }

    /**
     * Builds the hand clip for a body clip from the carry type and facing. Facing 1 uses left or
     * single variants and other facings the right ones; type 3 facing away yields "" for both, so
     * no hand clip plays.
     */
    open fun getHandAnimationName(animWalk: String): String {
        val type = carryItem?.getType()
        val walkHand = if (!hasCarryItem()) {
            "default"
        } else if (type == 1) {
            if (direction == 1) "hand_carry_left" else "hand_carry_right"
        } else if (type == 3) {
            if (direction == 1) "hand_carry" else ""
        } else {
            if (direction == 1) "hand_lowered_left" else "hand_lowered_right"
        }
        // Rotation clips use a separate hand name; without an item this falls to the hand_lowered
        // variants.
        val rotationHand = if (type == 1) {
            if (direction == 1) "hand_carry_left_to_right" else "hand_carry_right_to_left"
        } else if (type == 3) {
            if (direction == 1) "hand_carry" else ""
        } else {
            if (direction == 1) "hand_lowered_left" else "hand_lowered_right"
        }
        if (walkHand.isEmpty() && rotationHand.isEmpty()) {
            return ""
        }
        return when (animWalk) {
            "bench/bench_sit" -> "tracks/hand/0/$walkHand"
            "home_in/default" -> "tracks/hand/home_in/$walkHand"
            "home_out/default" -> "tracks/hand/home_out/$walkHand"
            "home_in/scene" -> "tracks/hand/home_in_scene/$walkHand"
            "home_in/direct", "home_in" -> "tracks/hand/home_in_direct/$walkHand"
            // The three still clips share the hand clip of pose 0, while carryAnims[1] always uses
            // the right-hand home_out carry clip.
            HumanAnims.stillAnims[0], HumanAnims.stillAnims[1], HumanAnims.stillAnims[2] -> "tracks/hand/0/$walkHand"
            HumanAnims.carryAnims[1] -> "tracks/hand/home_out/hand_carry_right"
            "rotation/0" -> "tracks/hand/rotation/$rotationHand"
            "rotation/45" -> "tracks/hand/rotation_45/$rotationHand"
            "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationHand"
            else -> {
                // Anything else uses its hand-sequence folder, or "" when it has none.
                val handPath = getAnimationNameOfHandSequence(animWalk)
                if (handPath == null) "" else handPath + walkHand
            }
        }
    }

    abstract val scriptState: ScriptHuman.HomeInCommand

    abstract fun getBodyPart(index: Int): Pair<String, String>

    /**
     * Returns "default" without an item; type 3 gives hand_carry with no side, types 1 and 2
     * append the side name of carrySlot, mirrored when facing is not 1. Other types throw, as does
     * a non-zero carrySlot with no carryItem.
     */
    fun getCarryAnimSuffix(): String {
        if (!hasCarryItem()) return "default"

        val type = checkNotNull(carryItem).getType()
        val suffix = when (type) {
            3 -> return "hand_carry"
            1 -> "hand_carry"
            2 -> "hand_lowered"
            else -> throw IllegalStateException("carry type=$type is unexpected")
        }

        val facingSuffix =
            if (direction == 1) carrySlot else DirectionUtils.opposite(carrySlot)
        val direction = DirectionUtils.toName(facingSuffix)
        return "${suffix}_$direction"
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Setting the same facing is a no-op; a real change detaches and reattaches the
            // carried item so it moves to the matching hand.
            if (super.direction == value) {
                return
            }
            super.direction = value
            clearCarryItemSlot()
            reattachCarryItem()
        }

    fun resetPosition(): Unit {
        // Places the human at camera node 2, facing 2 and hidden.
        worldPositionXZ = cameraTransform.getNode(2).position
        direction = 2
        isVisible = false
    }

    protected fun rebuildSkinIfReady(): Unit {
        if (isLoaded && !isDisposed) {
            rebuildSkin()
        }
    }

    /**
     * Combines the render skin with the optional extra skin into one composite skin; each named
     * skin must exist in the skeleton, else checkNotNull throws. variantName is cleared first.
     */
    protected open fun rebuildSkin(): Unit {
        if (isDisposed) return
        val skeleton = spine.skeleton
        variantName = null
        val compositeSkin = CppSpineCompositeSkin("current")
        val baseSkin = checkNotNull(skeleton.findSkin(resolveRenderSkin()))
        compositeSkin.addSkin(baseSkin)
        val extraSkinName = extraSkin
        if (extraSkinName != null) {
            val extraSkinInfo =
                checkNotNull(skeleton.findSkin(extraSkinName))
            compositeSkin.addSkin(extraSkinInfo)
        }
        setCompositeSkin(compositeSkin)
    }

    private fun createRandomizer(): Random {
        return Random(Clock.now())
    }

    protected fun getVillageLandscape(): VillageLandscape = getLandscape() as VillageLandscape

    fun getVillageArena(): VillageArena = arena as VillageArena

    /**
     * Defaults to no target and a countdown that in practice never expires; a target set here is
     * followed by updateHeadLook until the countdown runs out.
     */
    fun setHeadVariation(type: HeadMode, target: Actor? = null, countdown: Int = Int.MAX_VALUE): Unit {
        headMode = type
        headTarget = target
        headCountdown = countdown
    }

    /**
     * Needed before attaching any type 4 item.
     */
    fun setCarryNames(slotName: String, boneName: String): Unit {
        carrySlotName = slotName
        carryBoneName = boneName
    }

    companion object {
        /**
         * Both sound lists are built once and shared by all humans; the chosen list depends on
         * whether the season id is winter.
         */
        private val stepLengths: Array<Float> = arrayOf(50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f)

        val grassStepSounds: Array<String> = AnimationNames.buildNames("village/grass_step_", 7, 1)

        val snowStepSounds: Array<String> = AnimationNames.buildNames("village/snow_step_", 4, 1)
    }

    /**
     * Kept under a separate JVM name so it does not clash with the property setter of clothSkin.
     */
    @JvmName("setClothSkinFn") fun setClothSkin(value: String?) { clothSkin = value }

    /** Puts the item [itemName] in the human's hand ([slot]), as [addCarryItem]. */
    fun placeItem(
        slot: Int,
        type: Int,
        itemName: String,
        actor: Actor?,
        scaleX: Float,
        scaleY: Float,
        pivot: Point2 = Point2(0.0f),
        startOffset: Point2 = Point2(0.0f),
        zOffset: Float = 0.0f,
        angle: Float = 0.0f
    ) = addCarryItem(slot, type, itemName, actor, scaleX, scaleY, pivot, startOffset, zOffset, angle)

    /** Whether he carries the item [itemName] in his hands. */
    fun isHolding(itemName: String): Boolean = carryItem?.getName() == itemName
}
