package app.village.human

import app.arena.ArenaActor
import app.arena.BaseArena
import app.arena.DirectionUtil
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.command.Command
import app.ui.item.GuideItem
import app.ui.item.MapGuideItem
import carryanims.CarryAnims
import context.CultureController
import math.MathUtils
import humananims.HumanAnims
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import math.AngleUtil
import geometry.Point2
import time.Clock
import util.DirectionUtils
import app.ids.RandomPicker
import residents.ResidentHuman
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
import time.units.ArrayHelper
import time.units.DelegateFactory
import village.VillageArena
import village.VillageLandscape
import village.commands.CommandWalkLoop
import visitors.VisitorHuman
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

abstract class VillageHuman(arena: BaseArena) : ArenaActor(arena) {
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

    enum class HeadMode {
        NONE, RANDOM, RANDOM_FORWARD, TARGET
    }

    private class WalkLoopCommand(
        private val human: VillageHuman,
        private val command: CommandWalkLoop
    ) : GuideItem.TrackListener() {

        override fun onWalkEnd() {
            // Track 1 is stopped only while busy.
            if (human.isBusy()) {
                human.stopTrack(1)
            }
        }

        override fun onWalkTrackStart(walkTrack: SpineTrackEntry, index: Int) {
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

            val aname = checkNotNull(walkTrack.getAnimationName())
            val s = human.getHandAnimationName(aname)
            if (s != "") {
                human.playTrack(1, s, queue = false)
            } else {
                human.fadeTrack(1, 0.2f)
            }

            if (human.isBusy()) {
                // The hand clip reuses the last path segment of the walk clip and starts on the
                // frame of the leading leg, so hand and legs stay in phase.
                val str = aname.substringAfterLast("/")
                val trackEntry = human.playTrack(
                    1,
                    "tracks/hand/${str}/${human.getCarryAnimSuffix()}",
                    true,
                    mix = 0.0f
                )
                trackEntry.setFrame(human.getFrameForDirection(trackEntry, human.getLeadingLeg()))
            }
        }
    }

    open class WalkLoopCommandFactory(human: VillageHuman, name: String) : MapGuideItem(name) {
        private val human: VillageHuman

        init {
            this.human = human
            this.setListenerFactory { c: Command -> this.createCommand(c) }
        }

        private fun createCommand(c: Command): GuideItem.TrackListener {
            return WalkLoopCommand(human, c as CommandWalkLoop)
        }
    }

    var carrySlot = 0
    var carryItem: CarryItem? = null
        private set
    var headFrozen = false
    private var carrySlotName: String? = null
    private var carryBoneName: String? = null
    var overrideSkin: String? = null
    private var variantIndex: Int = 0
    var pendingCommand: DuelScripts? = null
    private var headCountdown = 0
    var headTarget: Actor? = null
    var targetWalk: ScriptedWalk? = null
    val eventDispatcher = BooleanSignal()
    private val defaultFrame = 1
    private val alwaysEnabled = true
    private val randomizer: Random by lazy { createRandomizer() }
    var clothSkin: String? by DelegateFactory.observable(null) { _: String? -> rebuildSkinIfReady() }
    var extraSkin: String? by DelegateFactory.observable(null) { _: String? -> rebuildSkinIfReady() }
    var overridableSkins: Array<String> = emptyArray()
    var hatSlots: Array<String> = emptyArray()
    var skeleton: String? by DelegateFactory.observable(null) { value: String? ->
        getSpine().setSkeleton((value ?: "grandpa") + ".skel")
        val variationIndex = value?.let { variationIndices[it] }
        setFlipMode(variationIndex ?: 1)
        updateTurnFlags()
    }
    protected var variationIndices: Map<String, Int> = emptyMap()
    var isHatVisible: Boolean by DelegateFactory.observable(false) { _: Boolean -> updateSlotAlphas() }
    var transitionTime = 0.3f
        private set
    var headMode: HeadMode = HeadMode.RANDOM
        private set
    private val maxSlots = 8

    init {
        setIdleSpeed(50f)
        setWalkSpeed(Float.NaN)
        setRunSpeed(Float.NaN)
        setTurnMode(SpineActor.TurnMode.BY_ANIMATION)
        setOffset(10f)
        isHatVisible = true
    }

    fun advanceVariant(): Unit {
        variantIndex++
        val candidates = getAnimationCandidates()
        // The index wraps around, so it cycles through the candidates; an empty list would throw.
        variantIndex = variantIndex % candidates.size
        setVariant(candidates[variantIndex])
    }

    fun cleanRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null): Unit {
        script.setActor(this)
        // The script starts only once loading is done, after the old resources are released and
        // the script is reset.
        runAfterLoad {
            releaseResources()
            script.reset()
            goThenRun(script, callback)
        }
    }

    fun goThenRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null) {
        script.setActor(this)
        var runnable = script
        val goal = script.getGoal()
        // With a goal set, a go-to script with the same tag runs instead of the given one.
        if (goal != null) {
            val goScript: ScriptArenaActor = ScriptGoTo(goal)
            goScript.setTag(script.getTag())
            runnable = goScript
        }
        runScript(runnable, callback)
    }

    private fun resolveClothSkin(): String = clothSkin ?: getDefaultSkin()

    protected fun resolveRenderSkin(): String {
        val clothSkin = resolveClothSkin()
        val useOverride =
            getContext().getWeather().current.precipitation.isActive() && overrideSkin != null && overridableSkins.contains(clothSkin)
        return if (useOverride) checkNotNull(overrideSkin) else clothSkin
    }

    override fun getAnimationAngle(anim: String, time: Float, duration: Float): Int {
        // Suffixes are tried in order and the first nonzero angle wins; a clip that really faces 0
        // falls through every suffix and still returns 0.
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
        // Ramp from 0 to 45 over the clip: at time 0.5 of duration 1.0 this returns 22; the int
        // conversion truncates toward zero.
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
            // Rises to 90 at mid-clip and falls back to 45 at both ends: at time/duration 0.25
            // this is 90 - 0.25*2*45 = 67.5, truncated to 67.
            return (90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (s.endsWith("/from_45_to_flip_from_45$suffix")) {
            return -(90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (s.endsWith("/90_to_flip_45$suffix")) return 90 - (time / duration * 45).toInt()
        if (s.endsWith("/from_90_to_flip_from_45$suffix")) return (time / duration * 45).toInt() - 90
        return 0
    }

    override fun getAnimationSpeed(name: String, progress: Float): Float {
        when (name) {
            "walk/start" -> return walkStartCurveValue(progress)
            "walk/end" -> return walkEndCurveValue(progress)
            "walk/end_right" -> return walkEndCurveValue(progress)
            "walk/end_left" -> return walkEndCurveValue(progress)
        }

        // Any walk clip ending in "_end" uses the slowing curve, not only the names listed above.
        if (name.contains("walk/") && name.endsWith("_end")) {
            return walkEndCurveValue(progress)
        }
        return super.getAnimationSpeed(name, progress)
    }

    /**
     * The spine slots are always cleared. Carry state is reset only when the name matches the
     * current item.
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
        // The weather and culture listeners are added here and removed in doStageRemoved; the call
        // below applies the current weather right away.
        getLandscape().getContext().getWeather().onChange.add(::onWeatherChange)
        getLandscape().getContext().getCulture().getOnChange().add(::onCultureChange)
        onWeatherChange()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        getLandscape().getContext().getWeather().onChange.remove(::onWeatherChange)
        getLandscape().getContext().getCulture().getOnChange().remove(::onCultureChange)
    }

    override fun doTap(e: PointerEvent) {
        if (!getVillageArena().tapEnabled) {
            // Taps are ignored while the arena disables them; only residents and visitors pass a
            // name, so other humans report null.
            return
        }

        val childName: String? =
            if (this is ResidentHuman || this is VisitorHuman) this.getName() else null
        getLandscape().getContext().onHumanTap(childName)
    }

    private fun onWeatherChange() {
        rebuildSkinIfReady()
        onSkinRebuilt()
    }

    private fun onCultureChange(culture: CultureController) {
        rebuildSkinIfReady()
    }

    override fun doStart() {
        super.doStart()
        updateSlotAlphas()
        // Only the current season's step sounds are preloaded; handleStepSound makes the same
        // choice.
        val sounds = if (getContext().getSeasonState().getSeasonId() == "winter") snowStepSounds else grassStepSounds
        for (sound in sounds) {
            getVillageArena().getSoundPool().preload("$sound.ogg")
        }
    }

    override fun onLoaded() {
        super.onLoaded()
        rebuildSkinIfReady()
        setAnimation(getIdleAnimation())
    }

    override fun resetState() {
        super.resetState()
        skeleton = null
        clothSkin = null
    }

    override fun isAlwaysEnabled(): Boolean = alwaysEnabled

    override fun getDefaultFrame(): Int = defaultFrame

    private fun handleStepSound(foot: Int) {
        eventDispatcher.dispatch(foot)
        val sounds = if (getContext().getSeasonState().getSeasonId() == "winter") snowStepSounds else grassStepSounds
        getSoundPlayer().play(RandomPicker.pick(sounds) + ".ogg")
    }

    fun clearCarryItemSlot(): Unit {
        val item = carryItem
        if (item != null) {
            clearCarry(item.getName())
        }
    }

    /**
     * All three standard carry slots are emptied whatever the item's type, together with the
     * custom slot if one is set.
     */
    private fun clearCarry(itemName: String): Unit {
        val slotName = carrySlotName
        if (slotName != null) {
            getSpine().removeSkeletonFromSlot(slotName)
        }
        getSpine().removeSkeletonFromSlot("object_l")
        getSpine().removeSkeletonFromSlot("object_r")
        getSpine().removeSkeletonFromSlot("center_obj")
        getAttachedItems().remove(itemName)
    }

    fun flipThenRun(playForward: Boolean, nextAnim: String, lambda: () -> Unit): Unit {
        val script = checkNotNull(getCurrentScript())
        // When no flip clip is available the facing is switched instantly and the continuation
        // runs at once. Otherwise the requested direction is tried first and then the reverse
        // direction.
        if (!hasAnimationForFlip()) {
            severe("=== " + getName() + ": no way to flip from \"" + getTrackAnimNames()[0] + "\" to \"" + nextAnim + "\". Animation can look weird")
            setDirection(DirectionUtils.flip(getDirection()))
            lambda.invoke()
        } else {
            val elvisScript = asVillageScript(script)
            val primaryAnim = elvisScript.getFlipAnimation(getTrackAnimNames()[0], playForward)
            if (primaryAnim != null && getSpine().getState().hasAnimation(primaryAnim)) {
                elvisScript.playFlip(
                    primaryAnim,
                    nextAnim,
                    playForward
                ) { lambda.invoke() }
            } else {
                val fallbackAnim = elvisScript.getFlipAnimation(getTrackAnimNames()[0], !playForward)
                if (fallbackAnim != null && getSpine().getState().hasAnimation(fallbackAnim)) {
                    elvisScript.playFlip(
                        fallbackAnim,
                        nextAnim,
                        !playForward
                    ) { lambda.invoke() }
                } else {
                    // Clips ending in "90" have no flip animation by design, so they flip silently
                    // without a log.
                    if (!getTrackAnimNames()[0].endsWith("90")) {
                        severe("=== " + getName() + ": no way to flip from \"" + getTrackAnimNames()[0] + "\" to \"" + nextAnim + "\". Animation can look weird")
                    }
                    setDirection(DirectionUtils.flip(getDirection()))
                    lambda.invoke()
                }
            }
        }
    }

    private fun asVillageScript(script: Script): ScriptHuman {
        if (script is ScriptHuman) {
            return script
        }
        // This assumes the current script or its child is a ScriptHuman; if neither is, the cast
        // throws.
        return script.getChild() as ScriptHuman
    }

    protected abstract fun getDefaultSkin(): String

    abstract fun getWalkStartProgress(): Float

    abstract fun getWalkEndFrom(): Float

    abstract fun getWalkEndTo(): Float

    private fun walkStartCurveValue(p1: Float): Float {
        val t = p1.coerceIn(0.0f, 1.0f)
        val applied = MathUtils.remap(t, getWalkStartProgress(), 1.0f)
        // This eases in by the square root of the remapped progress, so speed rises quickly and
        // then flattens: remapped 0.25 gives half the base value.
        val base = getBaseOffsetValue()
        return (base - 0.0f) * applied.pow(0.5f) + 0.0f
    }

    private fun walkEndCurveValue(p1: Float): Float {
        val t = p1.coerceIn(0.0f, 1.0f)
        // This falls linearly from the base value to 0 across the remapped window.
        val applied = MathUtils.remap(t, getWalkEndFrom(), getWalkEndTo())
        val base = getBaseOffsetValue()
        return base + (0.0f - base) * applied
    }

    protected abstract fun getAnimationCandidates(): List<String>

    fun getDirectionSuffix(): String {
        // Back-facing angles 135 and 315 share the front suffixes; any other angle falls back to
        // "0".
        return when (getFacingAngle()) {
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
            getSpine().setSlotAlpha(slot, if (isHatVisible) 1.0f else 0.0f)
        }
    }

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

    private fun playHeadAnimation(restart: Boolean) {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null && script.headTracking) {
            val info = getActorInfo()
            val headPath = (if (info != null) {
                info.getPath() + "/tracks/head/" + getDirectionSuffix() + "/"
            } else {
                getHeadTrackPath(getTrackAnimNames()[0])
            }) ?: "tracks/head2/0/"
            val headAnim = headPath + listOf("head_left", "head_right").random()
            // The previous head clip is faded to empty over transitionTime before the new one is
            // queued, and on completion another random clip is chosen, so this keeps looping for
            // as long as headTracking holds.
            if (script.getSpine().getState().hasAnimation(headAnim)) {
                val lastHead = getTrackAnimNames()[3].substringAfterLast('/')
                script.getSpine().getState().addEmptyAnimation(3, transitionTime, script.getMixDuration(lastHead))
                val entry = script.getTracker().add(
                    3,
                    AnimationParams(headAnim, false, !restart, false, script.getMixDuration("head"), Float.NaN, additive = false)
                ) ?: return
                entry.runOnComplete { playHeadAnimation(false) }
            } else {
                // A missing clip under the fallback path is expected and is not logged.
                if (headPath != "tracks/head2/0/" && !getSpine().getState().hasAnimation(headAnim)) {
                    severe("=== " + getName() + ": Head animation not found: " + headAnim)
                }
                script.getTracker().clear(3, 0.08f)
            }
            // The target-look track 4 is always cleared so it does not mix with random head
            // motion.
            script.getTracker().clear(4, 0.08f)
        }
    }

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
        // The head returns to forward from whatever turn is current, stepping back through index 2
        // when it is at index 3, before the next turn is queued. Playing reversed clips undoes
        // each turn.
        val current = getTrackAnimNames()[3]
        if (current == HumanAnims.headTurns[0]) {
            script.getTracker().add(3, AnimationParams(forward, false, true, false, script.getMixDuration(current), Float.NaN, additive = false))
        } else if (current == HumanAnims.headTurns[2]) {
            script.getTracker().add(3, AnimationParams(current, false, true, true, script.getMixDuration(current), Float.NaN, additive = false))
            script.getTracker().add(3, AnimationParams(forward, false, true, false, 0.0f, Float.NaN, additive = false))
        } else if (current == HumanAnims.headTurns[3]) {
            script.getTracker().add(3, AnimationParams(current, false, true, true, script.getMixDuration(current), Float.NaN, additive = false))
            script.getTracker().add(3, AnimationParams(HumanAnims.headTurns[2], false, true, true, 0.0f, Float.NaN, additive = false))
            script.getTracker().add(3, AnimationParams(forward, false, true, false, 0.0f, Float.NaN, additive = false))
        }
        val entry = when (next) {
            HumanAnims.headTurns[0] ->
                script.getTracker().add(3, AnimationParams(next, false, true, false, script.getMixDuration(forward), Float.NaN, additive = false))
            HumanAnims.headTurns[2] ->
                script.getTracker().add(3, AnimationParams(next, false, true, false, script.getMixDuration(forward), Float.NaN, additive = false))
            HumanAnims.headTurns[3] -> {
                script.getTracker().add(3, AnimationParams(HumanAnims.headTurns[2], false, true, false, script.getMixDuration(forward), Float.NaN, additive = false))
                script.getTracker().add(3, AnimationParams(next, false, true, false, 0.0f, Float.NaN, additive = false))
            }
            else -> null
        }
        // Every branch of the random pick yields one of indices 0, 2 or 3, so the else case is
        // never reached.
        checkNotNull(entry) { "track is null, name2=$next" }
        entry.runOnComplete { playForwardHeadAnimation() }
        script.getTracker().clear(4, 0.08f)
    }

    fun updateHeadLook(delta: Int): Unit {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null) {
            // Counts down by the frame delta. The default countdown of Int.MAX_VALUE means random
            // head motion never restarts on its own.
            headCountdown -= delta
            if (headCountdown <= 0) {
                setHeadVariation(HeadMode.RANDOM)
                playHeadAnimation(true)
            }

            val targetActor = headTarget
            if (targetActor != null) {
                val animationName = getHeadTrackPath(getTrackAnimNames()[0])
                val headFacing = animationName ?: "tracks/head2/0/"
                val angle = script.getActor().getAngleOfAnimation(getTrackAnimNames()[0])
                // A near-zero body angle is replaced by 30, so a forward-facing body still has the
                // head yaw measured against an offset.
                val normalizedAngle = if (abs(angle) < 1.0E-6f) 30 else angle
                val rootPoint =
                    script.toScreen(script.getPosition().add(Point2(0.0f, 50.0f)))
                val targetPoint =
                    script.toScreen(Point2(targetActor.worldX, targetActor.worldZ)).sub(rootPoint).normalize()
                // x is mirrored by facing, so positive yaw means the same side whichever way the
                // body looks.
                targetPoint.getCoords()[0] = targetPoint.getCoords()[0] * DirectionUtils.sign(getDirection())
                val yaw = atan2(
                    targetPoint.getCoords()[1],
                    targetPoint.getCoords()[0]
                ) * 57.29578f
                // The yaw relative to the body is scaled so that 45 degrees maps to 1 and then
                // clamped to [-1, 1]; its absolute value becomes the head track's alpha. A
                // relative yaw of 22.5 gives half weight.
                val normalizedYaw = min(max((yaw - normalizedAngle) / 45.0f, -1.0f), 1.0f)
                val side = if (normalizedYaw > 0.0f) 0 else 1
                val trackName = headFacing + arrayOf("head_left", "head_right")[side]
                // The clip is queued only when the side changes; otherwise only the alpha is
                // updated each tick.
                if (getTrackAnimNames()[4] != trackName) {
                    script.getTracker().add(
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
                getTrackEntry(4)?.setAlpha(abs(normalizedYaw))
            }
        }
    }

    protected open fun onSkinRebuilt(): Unit {}

    fun syncHandWithBody(): Unit {
        // This flips the facing, and with it the carry slot through setDirection, then resets the
        // body and hand frames to the leading leg so both stay in step.
        this.setDirection(DirectionUtils.flip(getDirection()))
        val current = checkNotNull(getSpine().getState().getCurrent(0))
        val frame = this.getFrameForDirection(current, this.getLeadingLeg())
        current.setFrame(frame)
        val bodyAnim = checkNotNull(current.getAnimationName())
        val tempSuffix = bodyAnim.substringAfterLast("/")
        this.clearTrack(1)
        val handAnim = this.playTrack(1, "tracks/hand/$tempSuffix/" + this.getCarryAnimSuffix())
        handAnim.setFrame(this.getFrameForDirection(handAnim, this.getLeadingLeg()))
    }

    fun getIdleAnimation(): String {
        val trackEntry = getSpine().getState().getCurrent(0)
        if (trackEntry == null) {
            return "idle/0"
        }
        val trackAngleDegrees = getAngleOfTrack(trackEntry)
        return when {
            // Thresholds at plus and minus 20 and 60 degrees snap the body angle to the nearest of
            // five idle poses; with no body track the pose is "idle/0".
            trackAngleDegrees >= 60 -> "idle/90"
            trackAngleDegrees >= 20 -> "idle/45"
            trackAngleDegrees >= -20 -> "idle/0"
            trackAngleDegrees >= -60 -> "idle/from_45"
            else -> "idle/from_90"
        }
    }

    protected fun computeSlideDistance(animName: String, f1: Float, f2: Float): Float {
        val script = (getCurrentScript() as? ScriptHuman) ?: return 0f

        // Only half of f1 counts as progress. The INERTIA mode stretches the slide by 35%.
        val progress = f1 * 0.5f
        val base = getSpine().getState().getAnimationDuration(animName)
        val scale = script.getTimeScale(0, animName)
        val delta = base * scale
        // A zero duration or time scale usually means the clip is absent, so this fails loudly
        // with the skeleton state rather than sliding by zero.
        if (delta > 1.0E-6f) {
            val positionDelta = progress * delta * f2
            return when (script.getMoveSettings().getInertiaMode()) {
                SpineActor.InertiaMode.INERTIA -> positionDelta * 1.35f
                SpineActor.InertiaMode.NO_INERTIA -> positionDelta
            }
        } else {
            throw IllegalStateException("probably animation $animName not found, skeleton=${getSpine().getAtlasSkeletonsHash()}, loaded=${getSpine().isLoaded()}")
        }
    }

    override fun onTrackStarted(track: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        val script = getCurrentScript() as? ScriptHuman
        if (script != null) {
            val previous = getTrackAnimNames()[track]
            val bodyEntry = getTrackEntry(0)
            if (track == 0) {
                if (bodyEntry != null && script.supportsHeadTracks(data.getAnimName())) {
                    val previousHand = getAnimationNameOfHandSequence(previous)
                    val nextHand = getAnimationNameOfHandSequence(data.getAnimName())
                    // The head animation restarts only when track 3 is empty or the hand sequence
                    // changes between walk clips; otherwise the running head loop carries on
                    // across body clips.
                    if (getTrackAnimNames()[3].isEmpty() || previousHand != null && nextHand != null && nextHand != previousHand) {
                        when (headMode) {
                            HeadMode.NONE, HeadMode.TARGET -> {}
                            HeadMode.RANDOM -> playHeadAnimation(true)
                            HeadMode.RANDOM_FORWARD -> playForwardHeadAnimation()
                        }
                    }
                } else {
                    // Body clips without head support drop both the head tracks.
                    script.getTracker().clear(3, 0.08f)
                    script.getTracker().clear(4, 0.08f)
                }
            }
        }
    }

    override fun updateLeadingLeg() {
        val anim = getTrackAnimNames()[0]
        val entry = getTrackEntry(0)
        if (entry == null) {
            setLeadingLeg(toLeg(getDefaultFrame()))
            return
        }
        // The fraction of the current loop: track time 2.4 over duration 1.0 gives 0.4. A zero
        // duration would give NaN here, and NaN fails both tests below, so the leg stays 1.
        val progress = entry.getTrackTime() / entry.getTrackDuration() % 1.0f
        var leg = 2
        val isTransition = anim.contains("_to_")
        val side = anim.substringAfterLast("_")
        val isWalk = arrayOf(
            getWalkAnim("default"),
            getWalkAnim("0"),
            getWalkAnim("45"),
            getWalkAnim("90"),
            getWalkAnim("from_45"),
            getWalkAnim("from_90")
        ).contains(anim)
        val isStart = anim.endsWith("start")
        var frame = getDefaultFrame()
        if (!isWalk && !isTransition) {
            if (isStart) {
                frame = 1
            }
        } else {
            // Leg 1 covers the first 30% and the last 40% of the cycle; leg 2 covers 0.3 up to
            // 0.6.
            if (progress < 0.3 || !(progress < 0.6)) {
                leg = 1
            }
            // Transitions ending in "_right" mirror the leg so the foot matches the turn side.
            frame = if (isTransition && side == "right") DirectionUtils.flip(leg) else leg
        }
        if (anim == "home_out/default") {
            frame = 1
        }
        // A frame of 0 is never passed on; it becomes 1.
        setLeadingLeg(toLeg(if (frame != 0) frame else 1))
    }

    fun isContextReady2(): Boolean = getContext().isReady()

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

    fun calcItemWorldPosition(direction: Int, distance: Float): Point2 {
        val frame = getLandscape().getProjector()
        val dirVec = DirectionUtil.toVector(direction)
        val origin = frame.project(getWorldPositionXZ())
        val rightOffset =
            frame.project(getWorldPositionXZ().add(Point2(distance, 0.0f)))
        val width = rightOffset.getCoords()[0] - origin.getCoords()[0]
        val leftOffset =
            frame.project(getWorldPositionXZ().add(Point2(0.0f, distance)))
        val height = leftOffset.getCoords()[1] - origin.getCoords()[1]
        val ps: Float =
            if (DirectionUtil.isVertical(direction)) height else width
        val y = origin.getCoords()[1] + abs(height) * dirVec.getCoords()[1]
        val worldPos = frame.unproject(Point2(origin.getCoords()[0] + abs(ps) * dirVec.getCoords()[0], y))
        return worldPos.sub(getWorldPositionXZ())
    }

    override fun getFacingVector(): Point2 {
        val frame = getLandscape().getProjector()
        val angle = getFacingAngle()
        val dirVec = DirectionUtil.toVector(angle)
        return frame.unproject(Point2(getX(), getY()).add(dirVec.mul(100.0f))).sub(getWorldPositionXZ()).normalize()
    }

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

    /**
     * True while either the item or a nonzero slot remains; removeItem clears both together.
     */
    fun hasCarryItem(): Boolean = carryItem != null || carrySlot != 0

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
        // The slot is given for the default facing 1; facing the other way swaps the hand, so
        // "object_l" and "object_r" trade places.
        val resolvedDirection =
            if (this.getDirection() != 1) DirectionUtils.flip(direction) else direction
        // Type 4 needs setCarryNames to have run first, otherwise checkNotNull throws.
        val suffix = checkNotNull(
            if (type == 3) "center_obj" else if (type == 4) carrySlotName else if (resolvedDirection == 1) "object_l" else "object_r"
        )
        val bone = checkNotNull(
            if (type == 3) "center_obj" else if (type == 4) carryBoneName else if (resolvedDirection == 1) "object_l" else "object_r"
        )
        // Every type except 3 and 4 gets a quarter-turn offset; the first test is already covered
        // by the second.
        val angleOffset =
            if (type == 1 || (type != 3 && type != 4)) 90.0f else 0.0f
        val rotatedAngle = angle + angleOffset

        // The pivot is copied before rotating it, so the caller's Point2 stays unchanged. A pivot
        // of (10, 0) with a total angle of 90 ends up near (0, 10).
        val basePivot = pivot.copy()
        val rad = AngleUtil.toRadians(rotatedAngle)
        val sin = sin(rad).toFloat()
        val cos = cos(rad).toFloat()
        val px = basePivot.getCoords()[0]
        val py = basePivot.getCoords()[1]
        basePivot.getCoords()[0] = px * cos - py * sin
        basePivot.getCoords()[1] = px * sin + py * cos

        if (MpLogger.rd && isVerbose()) {
            p("===" + getName() + ".attachItemToHand(slot=" + suffix + " bone=" + bone + " item=" + itemName + " angle=" + rotatedAngle + ")")
        }

        // A supplied actor must be a SpineActor and is attached now. Without one, the attachment
        // is deferred and refers to the item by name.
        if (actor != null) {
            check(actor is SpineActor)
            addSlotAttachment(
                suffix, bone, scaleX, scaleY, rotatedAngle, offset.getCoords()[0], offset.getCoords()[1],
                basePivot.getCoords()[0], basePivot.getCoords()[1], zOffset, true, actor
            )
            return
        }
        addDeferredAttachment(
            suffix, bone, scaleX, scaleY, rotatedAngle, offset.getCoords()[0], offset.getCoords()[1],
            basePivot.getCoords()[0], basePivot.getCoords()[1], zOffset, true, itemName
        )
    }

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

    open fun getHandAnimationName(animWalk: String): String {
        val type = carryItem?.getType()
        // An empty name for type 3 when not facing 1 means there is no hand overlay. The caller
        // then fades track 1 instead.
        val walkHand = if (!hasCarryItem()) {
            "default"
        } else if (type == 1) {
            if (getDirection() == 1) "hand_carry_left" else "hand_carry_right"
        } else if (type == 3) {
            if (getDirection() == 1) "hand_carry" else ""
        } else {
            if (getDirection() == 1) "hand_lowered_left" else "hand_lowered_right"
        }
        val rotationHand = if (type == 1) {
            if (getDirection() == 1) "hand_carry_left_to_right" else "hand_carry_right_to_left"
        } else if (type == 3) {
            if (getDirection() == 1) "hand_carry" else ""
        } else {
            if (getDirection() == 1) "hand_lowered_left" else "hand_lowered_right"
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
            HumanAnims.stillAnims[0], HumanAnims.stillAnims[1], HumanAnims.stillAnims[2] -> "tracks/hand/0/$walkHand"
            CarryAnims.homeOutAnims[1] -> "tracks/hand/home_out/hand_carry_right"
            "rotation/0" -> "tracks/hand/rotation/$rotationHand"
            "rotation/45" -> "tracks/hand/rotation_45/$rotationHand"
            "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationHand"
            else -> {
                val handPath = getAnimationNameOfHandSequence(animWalk)
                if (handPath == null) "" else handPath + walkHand
            }
        }
    }

    abstract fun getScriptState(): ScriptHuman.State

    abstract fun getBodyPart(index: Int): D3.n_2

    fun getCarryAnimSuffix(): String {
        if (!hasCarryItem()) return "default"

        val type = checkNotNull(carryItem).getType()
        val suffix = when (type) {
            // Type 3 returns without a side suffix; types 1 and 2 get the facing-adjusted slot
            // name. Any other type throws.
            3 -> return "hand_carry"
            1 -> "hand_carry"
            2 -> "hand_lowered"
            else -> throw IllegalStateException("carry type=$type is unexpected")
        }

        val facingSuffix =
            if (getDirection() == 1) carrySlot else DirectionUtils.flip(carrySlot)
        val direction = DirectionUtils.toName(facingSuffix)
        return "${suffix}_$direction"
    }

    override fun getDirection(): Int = super.getDirection()

    /**
     * An unchanged direction returns early. A real change detaches the carried item and reattaches
     * it, so it moves to the hand for the new facing.
     */
    override fun setDirection(direction: Int) {
        if (super.getDirection() == direction) {
            return
        }
        super.setDirection(direction)
        clearCarryItemSlot()
        reattachCarryItem()
    }

    fun resetPosition(): Unit {
        setWorldPositionXZ(this.getArena().getHome().getDoor(2).getPosition())
        setDirection(2)
        setVisible(false)
    }

    protected fun rebuildSkinIfReady(): Unit {
        // Skin changes made before loading or after disposal are dropped; onLoaded rebuilds the
        // skin once loading is done.
        if (isLoaded && !isDisposed) {
            rebuildSkin()
        }
    }

    protected open fun rebuildSkin(): Unit {
        if (isDisposed) return
        val skeleton = getSpine().getSkeleton()
        setVariant(null)
        val compositeSkin = CppSpineCompositeSkin("current")
        // The render skin and any extra skin must exist in the skeleton, otherwise this throws.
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

    fun getVillageArena(): VillageArena = getArena() as VillageArena

    fun setHeadVariation(type: HeadMode, target: Actor? = null, countdown: Int = Int.MAX_VALUE): Unit {
        headMode = type
        headTarget = target
        headCountdown = countdown
    }

    fun setCarryNames(slotName: String, boneName: String): Unit {
        carrySlotName = slotName
        carryBoneName = boneName
    }

    companion object {
        private val stepLengths: Array<Float> = arrayOf(50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f)

        val grassStepSounds: Array<String> = ArrayHelper.numberedNames("village/grass_step_", 7, 1)

        val snowStepSounds: Array<String> = ArrayHelper.numberedNames("village/snow_step_", 4, 1)
    }
}
