/*
 * Wraps a SpineObject skeleton as a landscape actor and keeps its animation tracks, gait-based
 * movement figures, activity state and the actors it carries on its slots. Animations go through
 * setAnimation and playAnimation, which call the skeleton's animation state and record each entry
 * in the parallel tracks and trackNames arrays; clearTrack and clearAllTracks empty both together.
 * The active gait comes from gaitOverride or from the gaits map under gaitName, and stride, scale,
 * animation names and speeds are all derived from it. Attaching an actor saves its position,
 * scale, parent and bounds in its AttachState and hides it; detachActor restores them, and dispose
 * detaches in both directions before checking the tracks. Grouped activity changes go through
 * batchActivityChange so that the group ends in a single onActivityStateChange dispatch.
 */
package landscape.spine

import app.arena.DirectionUtil
import app.landscape2.LandscapeView
import color.ColorTransformUtils
import time.units.DelegateFactory
import geometry.Point2
import geometry.Rect2
import logging.Log
import rs.core.MpLogger
import rs.core.event.ObservableValue
import rs.core.event.Signal
import rs.core.p
import rs.lib.mp.pixi.CurveBatch
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import world.WorldSettings
import util.DirectionUtils.opposite as mirrorLeg
import util.DirectionUtils.sign as directionSign
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import app.ui.item.GuideItem as Gait
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Base actor whose hooks (getAngleByAnimation, canHandleRequest, getTransitionAnims,
 * getAnimationOffset) return neutral defaults here: angle 0, false, null and 0f, which subclasses
 * replace.
 */
abstract class SpineActor(landscapeView: LandscapeView, spineObject: SpineObject) : LandscapeActor(landscapeView, spineObject) {
    /**
     * Values that attachActor saves and detachActor reads back. Each actor owns one, so attaching
     * an actor again overwrites what was saved before; bounds keeps its instance and only its
     * contents are copied.
     */
    class AttachState {
        var x = 0f
        var y = 0f
        var parent: DisplayObjectContainer? = null
        var scale = 1f
        var bounds: Rect2 = Rect2()
            private set
    }

    /**
     * Arguments forwarded to spine.attachActorToSlot, keyed in attachments by the carried actor's
     * name. The actor field stays null until attachPendingActors finds a ready child under that
     * key.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var actor: SpineActor?
    )

    enum class InertiaMode {
        INERTIA, NO_INERTIA
    }

    enum class TurnMode {
        BY_DIRECTION, BY_ANIMATION
    }

    companion object {
        /** Readies the actor's skeleton for a scene: it plays and shows. The Java form of `actor.setupSpine()` with its default. */
        @JvmStatic
        fun setupSpine(actor: SpineActor, track: Int, mask: Int, marker: Any?) {
            actor.spine.isPlaying = true
            actor.isVisible = true
        }

        /**
         * Builds the move names under one prefix plus the shared "stand" and "rotation/0". Because
         * getMoveAnimationNames unions the walk and run sets, these shared names appear only once
         * in the result.
         */
        private fun moveAnimations(prefix: String): Set<String> {
            return setOf(
                "$prefix/turn", "$prefix/start", "$prefix/stop", "$prefix/end", "$prefix/finish", "$prefix/stay",
                "stand", "$prefix/default", "$prefix/0", "rotation/0"
            )
        }

        /**
         * Only 1 and 2 get a suffix; any other value, including the 0 that setStand and
         * resetLeadingLeg store, gives an empty suffix.
         */
        fun legSuffix(legSide: Int): String {
            return when (legSide) { // left/right animations for spine
                2 -> "_right"
                1 -> "_left"
                else -> ""
            }
        }
    }

    val spine: SpineObject = spineObject
    val onAction = Signal<Any?>()
    private val onActivityStateChange = Signal<Any?>()
    /**
     * The leg value read by legSuffix, adjustDirection and getFramePhase; setStand and
     * resetLeadingLeg put it back to 0.
     */
    var leadingLeg: Int by DelegateFactory.observable(0) { }
    var label: String = ""
    var groupName: String = ""

    /**
     * set of valid slots set on bones for client
     */
    var slotNames: Array<String> = emptyArray()
    /**
     * Only the value 1 turns isFlipX on, so the default 2 leaves the actor unflipped. attachActor
     * also multiplies by directionSign(flipMode) when it builds the carried actor's scale.
     */
    var flipMode: Int = 2
        set(value) {
            if (field == value) return
            field = value
            isFlipX = value == 1
        }
    var isTransitEnabled: Boolean = true
    val attachments = HashMap<String, Attachment>()
    /**
     * The handler copies walkSpeed or runSpeed into currentSpeed only for the names "walk" and
     * "run"; any other name leaves currentSpeed unchanged. Later edits to walkSpeed or runSpeed
     * are not copied until gaitName is set again.
     */
    var gaitName: String by DelegateFactory.observable("walk") { value ->
        if (value == "walk") {
            currentSpeed = walkSpeed
        } else if (value == "run") {
            currentSpeed = runSpeed
        }
    }
    /**
     * Keyed by gait name. defaultGait reads it with getValue, so every gaitName in use must have
     * an entry here or the read throws.
     */
    var gaits: MutableMap<String, Gait> = LinkedHashMap()
        private set
    /**
     * Removing before putting moves the "walk" key to the end of the LinkedHashMap's order,
     * because a plain put on an existing key keeps its place. The key stays "walk" whatever
     * value.name is.
     */
    var gaitWalk: Gait by DelegateFactory.observable(Gait("walk")) { value ->
        gaits.remove("walk")
        gaits["walk"] = value
    }
    var gaitRun: Gait by DelegateFactory.observable(Gait("run").apply { scale = 1f }) { value ->
        gaits.remove("run")
        gaits["run"] = value
    }
    var currentSpeed = 100f
    var defaultScale = 1f
    open val maxRequestAttempts: Int = 2
    /**
     * The first read captures context, and every later read returns that same object.
     */
    val contextState by lazy { context }
    /**
     * The skin is applied to the skeleton only while it is loaded and not disposed, with null
     * passed on as an empty name. setToSetupPose then resets the pose under the new skin.
     * updatePivot runs in every case.
     */
    open var skin: String? by DelegateFactory.observable<String?>(null) { value ->
        if (spine.isLoaded && !spine.isDisposed) {
            check(!spine.isDisposed)
            spine.skeleton.setSkin(value ?: "")
            spine.skeleton.setToSetupPose()
        }
        // update pivot
        updatePivot()
    }
    /** Speed of the actor while it idles. */
    var idleSpeed = 1f
    var walkSpeed = 100f
    var runSpeed = 200f
    var turnSpeed = 50f
    var stride = 35f
    var lateralStride = 20f
    /**
     * Each setting recomputes diagonalStride as value divided by the square root of 2; for example
     * 20 gives sqrt(400 / 2) = 14.14. While this stays NaN, diagonalStride stays NaN too.
     */
    var diagonalViewSpeed: Float by DelegateFactory.observable(Float.NaN) { value ->
        diagonalStride = sqrt(value.pow(2) / 2)
    }
    private var diagonalStride = Float.NaN
    var overrides: Map<Any, Any> = emptyMap()
    var turnMode: TurnMode = TurnMode.BY_DIRECTION
    /**
     * One entry per track index 0 to 4; an index outside that range throws
     * ArrayIndexOutOfBoundsException. trackNames runs in parallel and holds "" wherever the entry
     * is null.
     */
    private val tracks = arrayOfNulls<SpineTrackEntry>(5)
    val trackNames = arrayOf("", "", "", "", "")

    /** How many animation tracks the actor's skeleton uses, at most 5. */
    var trackCount = tracks.size
    /**
     * When the new value equals goingActivity, goingActivity is cleared inside a batch so that its
     * own handler does not dispatch; the single dispatch then comes at the end of this handler.
     */
    var activity: String? by DelegateFactory.observable<String?>(null) { value ->
        if (goingActivity == value) {
            batchActivityChange { goingActivity = null }
        }
        p("activity=$value for $name")
        dispatchActivityChange()
    }
    var goingActivity: String? by DelegateFactory.observable<String?>(null) { dispatchActivityChange() }
    var isActivityFinished: Boolean by DelegateFactory.observable(false) { dispatchActivityChange() }
    private val extraProperties: Map<String, Any> = emptyMap()
    val isLocked = ObservableValue(false)
    /**
     * Computed once, on first read, and later skin changes do not refresh it. Reading it before
     * isLoaded is true throws IllegalStateException from check.
     */
    val allSlotNames: Array<String> by lazy {
        check(isLoaded)
        val list = ArrayList<String>()
        val slotCount = spine.skeleton.getSlotCount()
        for (i in 0 until slotCount) {
            list.add(spine.skeleton.getSlotAt(i))
        }
        list.toTypedArray()
    }
    private val attachState = AttachState()

    var gaitOverride: ActorInfo? = null
    var isStanding = false
    var hasTurnAnimation = false
        private set
    var hasDiagonalAnimation = false
        private set
    private var compositeSkin: CppSpineCompositeSkin? = null
    var isIdleLocked = false
    var speedFunction: ((String, Float) -> Float)? = null
    /**
     * A counter rather than a flag, so nested batchActivityChange calls (the activity handler
     * opens one inside enterGoingActivity's batch) keep dispatch suppressed until the outermost
     * batch ends.
     */
    private var activityChangeLock = 0
    var isMirrored = false
        set(value) {
            if (field == value) return
            field = value
        }
    var isLoaded = false
    var isDirty = false
    var isBusy = false
    var verbose = false
        private set
    private var releaseCallback: (() -> Unit)? = null
    var variantName: String? = null
    var boundsAnimation: String? = null
    var defaultSkinName: String? = null
    var curveBatch: CurveBatch? = null
    private var showPivot = false
    private var owner: SpineActor? = null

    /** True while this actor is attached to another actor's slot. */
    val hasOwner: Boolean
        get() = owner != null
    var headingAngle = 0f
    var depthOffset = 0f

    /**
     * Registers the initial walk and run gaits and gives the actor a read-only hitRect that tracks
     * bounds divided by scale. For example, bounds 120 wide at scale 2 give a hit width of 60.
     * Every setter throws IllegalStateException.
     */
    init {
        gaits[gaitWalk.name] = gaitWalk
        gaits[gaitRun.name] = gaitRun
        isInteractive = true
        toDisposeOnExit = false
        hitRect = object : Rect2() {
            override var x: Float
                get() = this@SpineActor.bounds.x / this@SpineActor.scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var y: Float
                get() = this@SpineActor.bounds.y / this@SpineActor.scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var width: Float
                get() = this@SpineActor.bounds.width / this@SpineActor.scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var height: Float
                get() = this@SpineActor.bounds.height / this@SpineActor.scale
                set(value) {
                    throw IllegalStateException("Read only")
                }
        }
        // Because hitRect is derived from bounds, every change to bounds has to notify
        // doAfterHitRectChange.
        bounds.changeEvent.add { doAfterHitRectChange() }
    }

    open fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int {
        return 0
    }

    /**
     * Gets an angle in a local coordinate system for the given animation
     */
    fun getAnimationAngle(animName: String): Int {
        // Starts from the subclass angle. When direction is 1, names with "/45" map to 135, names
        // with "/from_45" to 225, and names with "/0", or any base angle of 0, to 180. Adding 360
        // and taking the remainder keeps results from -360 up into 0..359; for example -90 gives
        // 270.
        var r = getAngleByAnimation(animName)
        if (direction == 1) {
            if (animName.contains("/45")) {
                r = 135
            } else if (animName.contains("/from_45")) {
                r = 225
            } else if (animName.contains("/0") || r == 0) {
                r = 180
            }
        }
        r += 360
        return r % 360
    }

    val directionSuffix: String
        get() {
            // When direction is 2 the leading leg is used as is, otherwise mirrorLeg's value is
            // used; an empty suffix, such as for leg 0, falls back to "_left".
            val result = legSuffix(if (direction == 2) leadingLeg else mirrorLeg(leadingLeg))
            return if (result == "") "_left" else result
        }

    /**
     * Same rule as toDirectionalValue: the value passes unchanged when direction is 2 and is
     * mirrored otherwise.
     */
    fun adjustDirection(legSide: Int): Int {
        return if (direction == 2) legSide else mirrorLeg(legSide)
    }

    fun toDirectionalValue(value: Int): Int {
        return if (direction == 2) value else mirrorLeg(value)
    }

    val currentLeg: Int
        get() = adjustDirection(leadingLeg)

    /**
     * gaitOverride's gait wins whenever it is set, so every property derived from currentGait
     * follows the override.
     */
    var currentGait: Gait
        get() = gaitOverride?.gait ?: defaultGait
        /** Moves the actor in [value] until the next script resets the override. */
        set(value) {
            // Each assignment makes a fresh ActorInfo that carries only the name and the gait.
            // Going back to defaultGait takes setting gaitOverride to null.
            gaitOverride = ActorInfo(value.name).also { it.gait = value }
        }

    val defaultGait: Gait
        get() = gaits.getValue(gaitName)

    val currentStride: Float
        get() {
            val gait = currentGait
            // A gait's aspectRatio, when it is a number, replaces stride in walkStep,
            // getStepVector and cycleDistance.
            return if (!gait.aspectRatio.isNaN()) gait.aspectRatio else stride
        }

    /**
     * Find url or id of recognized common animations.
     * null in case nothing is found
     * @param cur full name of current object animation
     * @param next full name of ready object animation
     */
    open fun getTransitionAnims(cur: String, next: String): Array<String>? {
        return null
    }

    fun registerGait(gait: Gait) {
        // Throws on a duplicate name, where setGait silently overwrites.
        if (gaits[gait.name] != null) throw IllegalStateException("Gait is already registered, name=" + gait.name)
        gaits[gait.name] = gait
    }

    /** Frame of the current gait's walk cycle from which its step offset applies. */
    val gaitOffset: Int?
        get() = currentGait.iconRes

    /**
     * Like the other gait-derived properties here, this is read from currentGait, so an active
     * gaitOverride changes it.
     */
    val gaitEndFrame: Int?
        get() = currentGait.badgeRes

    /** Step offsets of the current gait by leading leg. */
    val speedCurve
        get() = currentGait.clickAction

    /** Distance the current gait's start takes, by leading leg. */
    val gaitTransition
        get() = currentGait.longClickAction

    fun tryActivity(activityId: String): Boolean {
        // When canHandleRequest returns true, the activity must already be active, so an override
        // that accepts a request must also set activity or goingActivity to that id without
        // finishing it; otherwise check throws IllegalStateException.
        val r = canHandleRequest(activityId)
        if (r) {
            check(isActivityActive(activityId))
            return true
        }
        return false
    }

    fun detachFromOwner() {
        // Does nothing when no owner is set.
        owner?.detachActor(this)
    }

    val sunAltitude: Double
        get() = context.getPositions().sun.elevation

    val isBelowHorizon: Boolean
        get() = sunAltitude < -6.0

    /**
     * Scale of the current gait, or the default scale when the gait has none
     */
    val effectiveScale: Float
        get() {
            val gaitScale = currentGait.scale
            return if (gaitScale.isNaN()) defaultScale else gaitScale
        }

    open fun computeHitBounds(): Rect2 {
        return spine.getBounds(0).scaled(scale)
    }

    /**
     * Distance is worldZ over the camera's focal length; for example worldZ 500 with focal length
     * 250 gives 2. Slots listed in ambientSlots get the ambient transform and every other slot
     * gets the light one. Because it reads allSlotNames, the actor must be loaded.
     */
    fun applyAmbientColor(ambientSlots: Array<String>) {
        val distance = worldZ / getLandscape().camera.focalLength
        val ambientColor = ColorTransformUtils.create()
        context.updateColorTransform(ambientColor, distance)
        val lightColor = spine.requestColorTransform()
        context.updateColorTransform(lightColor, distance, "light")
        for (slot in allSlotNames) {
            val ambient = ambientSlots.contains(slot)
            spine.setSlotColorTransform(slot, if (!ambient) lightColor else ambientColor, false)
        }
        applyColorTransform()
    }

    /**
     * Unlike applyAmbientColor, this changes only the listed slots, does nothing before loading
     * and does not call applyColorTransform.
     */
    fun applyLightSlots(lightSlots: Array<String>) {
        if (isLoaded) {
            val distance = worldZ / getLandscape().camera.focalLength
            val lightColor = spine.requestColorTransform()
            context.updateColorTransform(lightColor, distance, "light")
            for (slot in allSlotNames) {
                if (lightSlots.contains(slot)) {
                    spine.setSlotColorTransform(slot, lightColor, false)
                }
            }
        }
    }

    /**
     * Check if actor can handle request.
     */
    protected open fun canHandleRequest(request: String): Boolean {
        // Returning false here makes tryActivity fail for every request until a subclass overrides
        // it.
        return false
    }

    protected open fun onInit() {}

    protected open fun onInitialized() {}

    protected open fun applyLandscapeInfo(landscapeInfo: LandscapeInfo) {}

    fun requireGaitOverride(): ActorInfo {
        // Throws IllegalStateException when no override is set.
        return checkNotNull(gaitOverride)
    }

    val gaitHasStart: Boolean
        get() = currentGait.enabled

    val gaitHasEnd: Boolean
        get() = currentGait.visible

    fun setGait(value: Gait) {
        // The map entry is written before the name, so the defaultGait lookup in the gaitName
        // handler path finds the gait, and an existing gait with the same name is replaced.
        gaits[value.name] = value
        gaitName = value.name // setting the name triggers the change handler
    }

    open fun getMoveAnimationNames(): Set<String> {
        return moveAnimations("walk") + moveAnimations("run")
    }

    /** One-shot clips the actor plays on their own, outside its walk cycle; actors add theirs. */
    open fun getStandaloneAnimations(): Set<String> = emptySet()

    open val moveAnimationName: String
        get() = gaitName

    open fun getAnimationOffset(animName: String): Float {
        return 0f
    }

    /**
     * Checks in a fixed order: a non-NaN result from speedFunction wins, then turns and the
     * current gait's stop names give 0. Walk names give walkSpeed times effectiveScale, and run
     * names give runSpeed, which is not scaled. The two diagonal rotations give abs(progress -
     * 0.5) * 2, for example 0.5 at progress 0.25 and 0 at the midpoint. "walk/turn" hits the turn
     * rule first, so it gives 0.
     */
    protected open fun getSpeedForAnimation(name: String, progress: Float): Float {
        val speedFunction = this.speedFunction
        if (speedFunction != null) {
            val r = speedFunction(name, progress)
            if (!r.isNaN()) return r
        }
        if (name.contains("/turn")) return 0f
        val stop = arrayOf("$gaitName/end", "$gaitName/finish", "$gaitName/stop", "rotation/0")
        if (listOf(*stop).contains(name)) return 0f
        if (name.startsWith("walk") || name.contains("walk/") || name == moveAnimationName) {
            return walkSpeed * effectiveScale
        }
        if (name.startsWith("run")) return runSpeed
        //diagonal animations
        val diagonalAnimations = arrayOf("rotation/45", "rotation/from_45")
        if (listOf(*diagonalAnimations).contains(name)) return abs(progress - 0.5f) * 2f
        //rotation and idle animations
        return 0f
    }

    /**
     * Walking distance covered by one turn animation cycle
     */
    val cycleDistance: Float
        get() {
            // walkStep already includes distanceScale, so the division cancels it: for example
            // stride 35, scale 1 and a 2-second animation give 70.
            val animationName = buildAnimationName(turnVariant)
            val duration = spine.state.getAnimationDuration(animationName)
            return abs(walkStep) * duration / WorldSettings.distanceScale
        }

    /**
     * Signed by direction, so it is negative when directionSign gives -1; cycleDistance takes the
     * absolute value.
     */
    val walkStep: Float
        get() = currentStride * directionSign(direction) * effectiveScale * WorldSettings.distanceScale

    fun hasActivity(): Boolean {
        return activity != null || goingActivity != null
    }

    fun isActivityActive(activityId: String): Boolean {
        // A finished activity no longer counts as active, even though its id stays in activity
        // until clearActivity.
        return (activity == activityId || goingActivity == activityId) && !isActivityFinished
    }

    fun enterGoingActivity() {
        // Throws when the actor is disposed or no goingActivity is set. When the activity is
        // already current it returns early and leaves goingActivity as it is.
        check(!isDisposed)
        check(goingActivity != null) { "goingActivity is null on enter for $name" }
        if (activity == goingActivity) return
        p("enterGoingActivity() value=$goingActivity for $name")
        // Both assignments fire their own handlers. The batch suppresses those dispatches, so
        // listeners see one change after both fields are consistent.
        batchActivityChange {
            activity = goingActivity
            goingActivity = null
        }
        dispatchActivityChange()
    }

    fun finishActivity() {
        // Keeps the activity ids and only sets the finished flag, which makes isActivityActive
        // return false.
        if (activity == null && goingActivity == null) return
        isActivityFinished = true
    }

    fun clearActivity() {
        // Returns without dispatching when there is nothing to clear.
        if (activity == null && goingActivity == null && !isActivityFinished) return
        batchActivityChange {
            activity = null
            goingActivity = null
            isActivityFinished = false
        }
        dispatchActivityChange()
    }

    private fun dispatchActivityChange() {
        if (activityChangeLock == 0) {
            onActivityStateChange.dispatch(this)
        }
    }

    // Activity changes made inside the block do not dispatch separately
    private fun batchActivityChange(block: () -> Unit) {
        activityChangeLock++
        block()
        activityChangeLock--
    }

    /**
     * Only the x value is multiplied by the direction sign, so bone offsets face the way the actor
     * faces.
     */
    fun getBoneDirectionPosition(name: String): Point2 {
        val position = getBonePosition(name)
        position.values[0] = position.values[0] * directionSign(direction)
        return position
    }

    open fun getDirectionVector(): Point2 {
        return Point2(directionSign(direction), 0f)
    }

    fun applyDirectionScale(rawPos: Point2): Point2 {
        return rawPos.scaledCopy(scale)
            .times(Point2(directionSign(direction), 1f))
    }

    /**
     * Angles 0 and 180 use currentStride times zScale along x, and 90 and 270 use lateralStride
     * along y. Any other angle must be 45 plus a multiple of 90 (45, 135, 225 or 315) or the check
     * throws; for example 60 gives 15 and fails. The offset is then multiplied by
     * DirectionUtil.toVector(angle) and by both scales. Diagonals are NaN until diagonalViewSpeed
     * is set.
     */
    fun getStepVector(angle: Int): Point2 {
        val offset: Point2 = when (angle) {
            0, 180 -> Point2(currentStride * zScale, 0f)
            90, 270 -> Point2(0f, lateralStride)
            else -> {
                val v = angle - 45
                check(v % 90 == 0 && v / 90 <= 3)
                Point2(diagonalStride, diagonalStride)
            }
        }
        return offset.times(DirectionUtil.toVector(angle))
            .scaledCopy(effectiveScale)
            .scaledCopy(WorldSettings.distanceScale)
    }

    /**
     * Walking distance for the given stride width
     */
    fun getStrideDistance(strideWidth: Float): Float {
        // Half a stride width per cycle; for example width 4 with distanceScale 1 gives 2 cycles,
        // so the result is twice walkStep.
        val cycles = strideWidth / WorldSettings.distanceScale / 2f
        return walkStep * cycles
    }

    /**
     * Track offset for the given direction angle and stride width
     */
    fun getTrackOffset(angle: Int, strideWidth: Float): Point2 {
        // Uses the same half-width factor as getStrideDistance, but applies it to the
        // angle-specific step vector.
        val rawOffset = strideWidth / WorldSettings.distanceScale / 2f
        return getStepVector(angle).scaledCopy(rawOffset)
    }

    fun getAngleOfTrack(track: SpineTrackEntry): Int {
        // Returns 0 when the track has no animation name.
        val animName = track.animationName ?: return 0
        return getAngleByAnimation(animName, track.trackTime, track.trackDuration)
    }

    val groundOffset: Float
        get() {
            // The ground bone's y is scaled by landscapeScale and by the projector's depth factor
            // at worldZ. Both need a projector, so this is usable only after the actor is in a
            // landscape.
            val y = spine.getBonePosition("ground").values[1]
            val projector = requireProjector()
            return y * landscapeScale * projector.zScale(worldZ)
        }

    val landscapeScale: Float
        get() {
            val actorProjector = projector
                ?: throw IllegalStateException("Projector must be available. Use the method after the actor is added to Landscape")
            return scale * actorProjector.projector.scale
        }

    fun getBonePosition(name: String): Point2 {
        return spine.getBonePosition(name).scaledCopy(scale)
    }

    fun getWorldBonePosition(name: String): Point2 {
        return getBoneDirectionPosition(name).plus(worldPositionXY)
    }

    val isContextReady: Boolean
        get() = contextState.landscapeLoaded

    /**
     * Both variants depend on detectTurnAnimations having been run; before that,
     * hasDiagonalAnimation is false and both give "default".
     */
    val turnVariant: String
        get() = if (hasDiagonalAnimation) "0" else "default"

    val idleVariant: String
        get() {
            if (hasDiagonalAnimation) {
                return DirectionUtil.suffix(currentAngle)
            }
            return "default"
        }

    override fun doPlayStateChange(play: Boolean) {
        // Ignores the play argument and copies isPlayState; content that is not a SpineObject is
        // left alone.
        if (content !is SpineObject) return
        spine.isPlaying = isPlayState
    }

    fun attachActor(actor: SpineActor, x: Float = 0f, y: Float = 0f) {
        // Uses the slot and bone named "container".
        attachActor(actor, "container", "container", x, y)
    }

    fun attachActor(actor: SpineActor, slotName: String, boneName: String, x: Float = 0f, y: Float = 0f) {
        // Throws IllegalArgumentException when the actor is already carried by this one.
        require(actor.owner != this)

        // The ratio of the two screen scales, for example 1.2 / 0.6 = 2. The slot scale passed
        // below multiplies it by the four direction signs of both actors, so a single -1 among
        // them mirrors the carried skeleton.
        val relativeScale = actor.getScreenScale() / getScreenScale()
        attachActorToSlot(
            slotName, boneName, 0f,
            directionSign(flipMode) * directionSign(direction) * directionSign(actor.flipMode) * directionSign(actor.direction) * relativeScale,
            0f, 0f, 0f, x, y, 0f,
            true, actor
        )

        (dobsDrawnByMyself as MutableList<DisplayObject>).add(actor)
        // The actor is added to this actor's self-drawn list and hidden as a standalone object.
        actor.isVisible = false
        actor.owner = this
        // The actor's position, scale, parent and bounds are saved so that detachActor can restore
        // them. Each attached actor keeps its own saved state.
        val state = actor.attachState
        state.x = actor.x
        state.y = actor.y
        state.scale = actor.scale
        state.parent = actor.parent
        state.bounds.copyFrom(actor.bounds)
        actor.isProjected = false
        // Bounds are converted from the old scale to relativeScale; for example width 100 at scale
        // 2 unscales to 50 and then scales by 0.5 to 25. The values saved just above are taken
        // before any of these changes, so detachActor gets the original ones back.
        actor.bounds.copyFrom(actor.bounds.unscaled(actor.scale).scaled(relativeScale))
        actor.scale = relativeScale
        actor.x = x
        actor.y = y
        actor.parent = this
    }

    private fun isReadyToAttach(obj: DisplayObject): Boolean {
        // Returns true only when the actor's texture data is ready. If the texture is ready but
        // the skeleton is not loaded, it logs both names and throws; a missing or unready texture
        // gives false.
        check(obj is SpineActor)
        val attachSpine = obj.spine
        val texture = attachSpine.texture
        if (texture != null && texture.isDataReady) {
            if (!attachSpine.isLoaded) {
                Log.putString("attachment actor", obj.name)
                Log.putString("actor", name)
                throw IllegalStateException("Object to attach is not loaded yet")
            }
            return true
        }
        return false
    }

    fun attachPendingActors() {
        // Needs this actor to have a parent container, because the carried actor is looked up by
        // its attachment key among that parent's children. Entries that already have an actor are
        // skipped, and children that are missing or not ready stay pending for the next call.
        for (kv in attachments.entries) {
            val attachment = kv.value
            if (attachment.actor != null) continue
            val container = parent as DisplayObjectContainer
            val child = container.getChildByNameOrNull(kv.key)
            if (child == null || !isReadyToAttach(child)) continue
            check(child is SpineActor)
            attachment.actor = child
            spine.attachActorToSlot(
                attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angBias,
                attachment.sx, attachment.sy, attachment.x, attachment.y,
                attachment.mixDuration, attachment.discardSlot, child
            )
        }
    }

    /**
     * Registers an attachment for an actor that is attached once it is ready
     */
    fun attachActorToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        // Replaces any entry under that name with a pending one and then tries to complete it at
        // once.
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachPendingActors()
    }

    /**
     * Attaches the actor to a slot on this actor
     */
    fun attachActorToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: SpineActor
    ) {
        // The actor's name must be a String for the cast, because it becomes the attachments key.
        // The skeleton is attached only when the actor is ready, but the record is stored, or
        // replaced, in every case.
        val actorName = actor.name as String
        if (isReadyToAttach(actor)) {
            spine.attachActorToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor)
        }
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor)
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Throws IllegalStateException when no attachment is stored under that name.
        val attachment = checkNotNull(attachments.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    fun detachActor(actor: SpineActor) {
        // Requires the actor to have an owner; its saved AttachState then restores parent,
        // position, scale and bounds, and it is shown again.
        checkNotNull(actor.owner)
        val actorName = actor.name as String
        removeSkeletonFromSlot(actorName)
        (dobsDrawnByMyself as MutableList<DisplayObject>).remove(actor)
        actor.isProjected = true
        actor.attachState.let {
            actor.parent = it.parent
            actor.x = it.x
            actor.y = it.y
            actor.scale = it.scale
            actor.bounds.copyFrom(it.bounds)
            actor.isVisible = true
        }
        actor.owner = null
    }

    val isAttached: Boolean
        get() = owner != null

    fun isActorAttached(actor: SpineActor): Boolean {
        // Matches by name, so a pending registration whose actor is still null counts as attached.
        return attachments[actor.name] != null
    }

    //
    // Track methods
    //

    fun requireTrack(track: Int): SpineTrackEntry {
        return checkNotNull(trackAt(track))
    }

    fun trackAt(track: Int): SpineTrackEntry? {
        return tracks[track]
    }

    /**
     * A previous entry whose listener is still pending is stopped and its listener removed through
     * clearTrack before it is replaced; otherwise the old entry is just overwritten.
     */
    fun setTrackEntry(track: Int, animName: String, entry: SpineTrackEntry) {
        val prevTrack = tracks[track]
        if (prevTrack != null && prevTrack.isListenerPending) {
            clearTrack(track)
        }
        trackNames[track] = animName
        tracks[track] = entry
    }

    /**
     * spine.update(0f) applies the new pose at once instead of waiting for the next frame.
     */
    fun setAnimation(track: Int = 0, name: String, loop: Boolean = false, enqueue: Boolean = false): SpineTrackEntry {
        val entry = spine.setAnimation(track, name, loop, enqueue)
        setTrackEntry(track, name, entry)
        spine.update(0f)
        return entry
    }

    fun setAnimation(name: String, loop: Boolean = false, enqueue: Boolean = false): SpineTrackEntry {
        return setAnimation(0, name, loop, enqueue)
    }

    /**
     * Sets the animation stopped on the given frame
     */
    fun setAnimationFrame(track: Int, name: String, frame: Int = 0): SpineTrackEntry {
        val r = setAnimation(track, name)
        spine.update(0f)
        // setFrame is skipped for frame 0, and stop() then freezes the entry on that frame.
        if (frame != 0) r.setFrame(frame)
        r.stop()
        return r
    }

    /**
     * Sets the animation stopped on the given frame on track 0
     */
    fun setAnimationFrame(name: String, frame: Int = 0): SpineTrackEntry {
        return setAnimationFrame(0, name, frame)
    }

    fun playAnimation(
        name: String, loop: Boolean = false, enqueue: Boolean = false, timeScale: Float = 1f,
        mixDuration: Float = 0f
    ): SpineTrackEntry {
        return playAnimation(0, name, loop, enqueue, timeScale, mixDuration)
    }

    open fun onAnimationPlayed(track: Int, data: AnimationData, previous: SpineTrackEntry?) {}

    fun playAnimation(
        track: Int = 0, name: String, loop: Boolean = false, enqueue: Boolean = false, timeScale: Float = 1f,
        mixDuration: Float = 0f, onComplete: (() -> Unit)? = null
    ): SpineTrackEntry {
        // Captured before setTrackEntry overwrites the slot, so onAnimationPlayed receives the
        // entry that was playing.
        val prevTrack = tracks[track]
        val entry: SpineTrackEntry
        // Without enqueueing or mixing, the animation replaces the track at once. A mix first
        // empties the track and then adds the animation after it with delay 0; an enqueue without
        // a mix adds it after whatever is queued.
        if (!enqueue && mixDuration == 0f) {
            entry = spine.state.setAnimation(track, name, loop)
        } else {
            if (mixDuration != 0f) spine.state.setEmptyAnimation(track, 0f)
            entry = spine.state.addAnimation(track, name, loop, 0f)
        }
        entry.timeScale = timeScale
        entry.setMixDuration(mixDuration)
        setTrackEntry(track, name, entry)
        spine.update(0f)
        onAnimationPlayed(track, AnimationData(name, loop), prevTrack)
        if (onComplete != null) {
            // onComplete runs on listener event code 3. The listener is set only after
            // onAnimationPlayed has run.
            entry.setListener { _, event, _, _ ->
                if (event == 3) onComplete()
            }
        }
        return entry
    }

    fun setEmptyAnimation(track: Int = 0) {
        // Clears the local record first, then empties the state's track and applies the pose at
        // once.
        clearTrack(track)
        spine.state.setEmptyAnimation(track, 0f)
        spine.update(0f)
    }

    fun stopAnimation(track: Int, mixDuration: Float = 0f) {
        // Unlike setEmptyAnimation, this mixes out over mixDuration and does not call update.
        spine.state.setEmptyAnimation(track, mixDuration)
        clearTrack(track)
    }

    fun resetPose() {
        // Shows the idle variant frozen on the leading leg's phase; for example 40 frames with
        // phase 0.5 gives frame 20.
        val entry = setAnimation(0, buildAnimationName(idleVariant))
        entry.setFrame(getFrameForLeg(entry, leadingLeg))
        entry.stop()
    }

    fun setStand(angle: Int = -1) {
        isStanding = true
        leadingLeg = 0
        // -1 means keep the current angle. Other angles are wrapped into 0..359, for example -90
        // becomes 270.
        val dirValue = if (angle != -1) (angle + 360) % 360 else currentAngle
        val idleDirection = DirectionUtil.toIdleDirection(dirValue)
        val dir = idleDirection.first

        // With a gait override the idle name is prefixed; when that animation is missing,
        // "idle/default" is tried and then "stand".
        var animName = gaitOverride?.let { it.prefix + "/idle/" + dir } ?: "idle/$dir"

        direction = idleDirection.second
        if (!spine.state.hasAnimation(animName)) animName = "idle/default"

        setAnimationFrame(if (!spine.state.hasAnimation(animName)) "stand" else animName)
    }

    fun startPose(legSide: Int) {
        leadingLeg = legSide
        isStanding = false
        resetPose()
    }

    open fun resetLeadingLeg() {
        leadingLeg = 0
    }

    fun clearTrack(track: Int) {
        val prevTrack = trackAt(track)
        if (prevTrack != null) {
            // Stops the entry and removes its listener; the slot and its name are cleared at once
            // either way.
            val stopEntry = {
                prevTrack.stop()
                prevTrack.removeListener()
            }
            if (prevTrack.isCompleteEventRunning) {
                // Disposing in complete callback may lead to unexpected native crash.
                threadController.post(stopEntry)
            } else {
                stopEntry()
            }
        }
        tracks[track] = null
        trackNames[track] = ""
    }

    fun clearTracks() = clearAllTracks()

    fun clearAll() = clearAllTracks()

    fun clearAllTracks() {
        // Works on the whole animation state and resets the skeleton to the setup pose, but unlike
        // clearTrack it does not stop entries or remove their listeners one by one.
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()
        trackNames.fill("")
        tracks.fill(null)
        if (MpLogger.rd) {
            if (verbose) {
                p("===  $name: clear all tracks")
            }
        }
    }

    val currentTrack: SpineTrackEntry
        get() {
            // Throws IllegalStateException, after logging the actor's name, track 0's name and the
            // disposed flag, when track 0 is empty.
            val r = tracks[0]
            if (r != null) return r
            Log.putString("actor.name", name)
            Log.putString("animName[0]", trackNames[0])
            Log.putBoolean("isDisposed", isDisposed)
            throw IllegalStateException("animTrack[0] is null")
        }

    val currentAngle: Int
        get() = getAnimationAngle(trackNames[0])

    fun detectTurnAnimations() {
        // Needs the animations to be loaded. The flags set here choose turnVariant and
        // idleVariant.
        hasTurnAnimation = spine.state.hasAnimation("walk/turn") || spine.state.hasAnimation("walk/0_to_45") ||
            spine.state.hasAnimation("walk/0_to_45_left")
        hasDiagonalAnimation = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
    }

    protected fun updatePivot() {
        if (spine.skeleton.hasSlot("pivot")) {
            // Shows "spot_red" when either WorldSettings.showPivots or showPivot is on, and only
            // on skeletons that have a "pivot" slot.
            spine.setAttachment("pivot", if (!WorldSettings.showPivots.value && !showPivot) "" else "spot_red")
        }
    }

    fun setCompositeSkin(value: CppSpineCompositeSkin?) {
        // The skeleton is switched before the old skin is destroyed. On a disposed skeleton the
        // switch is skipped, but the old skin is still destroyed.
        if (compositeSkin == value) return
        if (!spine.isDisposed) spine.skeleton.setSkin(value)
        compositeSkin?.destroy()
        compositeSkin = value
    }

    fun getCurrentAnimationSpeed(): Float {
        // Reads the state's live track 0 rather than the tracks array. Progress is trackTime over
        // trackDuration, for example 0.3 / 1.2 = 0.25.
        val track = spine.state.getCurrent(0)
        if (track != null) {
            val animName = track.animationName
            if (animName != null) return getSpeedForAnimation(animName, track.trackTime / track.trackDuration)
        }
        return 0f
    }

    fun lock(releaseCallback: () -> Unit) {
        // Only one lock at a time; locking twice throws IllegalStateException, and so does release
        // without a lock.
        check(!isLocked.value)
        this.releaseCallback = releaseCallback
        isLocked.value = true
    }

    fun release() {
        check(isLocked.value)
        isLocked.value = false
        // The callback runs after the unlock, so it may lock again. The callback is cleared
        // before it runs.
        val callback = releaseCallback
        releaseCallback = null
        callback?.invoke()
    }

    fun getFrameForLeg(track: SpineTrackEntry, legSide: Int): Int {
        // The phase fraction of frameCount is truncated by toInt.
        return (track.frameCount * getFramePhase(legSide)).toInt()
    }

    open fun getFramePhase(legSide: Int): Float {
        // Only a leg whose direction-adjusted value is 2 starts at mid-cycle; every other leg
        // starts at 0.
        if (adjustDirection(legSide) == 2) {
            return 0.5f
        }
        return 0f
    }

    open fun measureBounds(): Rect2 {
        val currentSkin = spine.skeleton.getSkin()
        var skinChanged = false
        val defaultSkin = defaultSkinName
        // An unskinned skeleton temporarily takes defaultSkinName. skinChanged is set even when
        // the skeleton is not loaded, but the skin is restored only when it is loaded.
        if (currentSkin == "" && defaultSkin != null) {
            if (spine.isLoaded) {
                check(!spine.isDisposed)
                spine.skeleton.setSkin(defaultSkin)
            }
            skinChanged = true
        }
        val bounds: Rect2
        if (boundsAnimation != null) {
            val state = spine.state
            // Track 0 of the animation state is replaced and then cleared, while tracks and
            // trackNames are left as they were.
            state.setAnimation(0, checkNotNull(boundsAnimation), true)
            spine.update(0f)
            bounds = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0f)
        } else {
            bounds = spine.getBounds(1)
        }
        if (skinChanged && spine.isLoaded) {
            check(!spine.isDisposed)
            spine.skeleton.setSkin(currentSkin)
        }
        return bounds.scaled(scale)
    }

    fun buildAnimationName(name: String): String {
        val gait = currentGait
        // The gait's animationName replaces name, and its prefix is prepended; for example prefix
        // "sled" with no animationName turns "default" into "sled/default".
        val baseName = gait.animationName ?: name
        val prefix = gait.prefix
        if (prefix != null) {
            return "$prefix/$baseName"
        }
        return baseName
    }

    override fun dispose() {
        // An actor carried by another (the ufo's dog) goes back to its own parent, and one that carries others
        // hands them back, so the container that holds each disposes it once.
        detachFromOwner()
        // filter builds a separate list, so detachActor can remove entries from dobsDrawnByMyself
        // during the loop without breaking it.
        dobsDrawnByMyself.filterIsInstance<SpineActor>().filter { it.owner == this }.forEach { detachActor(it) }
        setCompositeSkin(null)
        // Pending listeners are removed. Throwing while a complete event is running stops dispose
        // before super.dispose runs.
        for (entry in tracks) {
            if (entry != null) {
                if (entry.isListenerPending) {
                    entry.removeListener()
                }
                if (entry.isCompleteEventRunning) {
                    Log.putString("name", name)
                    throw IllegalStateException("isCompleteEventRunning, Disposing in complete callback may lead to unexpected native crash. I don't know how to fix it at the moment. kim.")
                }
            }
        }
        super.dispose()
    }

    /** The actor that carries this one attached to its skeleton (a sled's puller), null when none does. */
    val carrier: SpineActor?
        get() = owner

    fun detach() = detachFromOwner()

    fun getDisplayObject(): DisplayObject = content

    fun getSpineObject(): SpineObject = spine

    /** The actor's animation tracks, set with [AnimationParams]. */
    fun getAnimationTrack(): SpineActor = this

    /**
     * A NaN mix duration in params is treated as no mix.
     */
    fun setAnimation(track: Int, params: AnimationParams): SpineTrackEntry = playAnimation(
        track, params.animationName, params.isLoop, params.isQueued, params.timeScale,
        if (params.mixDuration.isNaN()) 0f else params.mixDuration
    )

    /** Empties track [track] at once. */
    fun setEmptyAnimation2(track: Int): SpineTrackEntry = spine.state.setEmptyAnimation(track, 0f)

    /** Loops [name] on track [track] over the other tracks (a carried item's pose). */
    fun playTrack(track: Int, name: String): SpineTrackEntry = playAnimation(track, name, true)

    /** Moves the actor in depth order by [value]. */
    fun setOffset(value: Float) {
        depthOffset = value
    }

    fun hasAttachment(actor: SpineActor): Boolean = isActorAttached(actor)

    fun attachToSlot(actor: SpineActor, slotName: String, boneName: String, x: Float = 0f, y: Float = 0f) =
        attachActor(actor, slotName, boneName, x, y)

    fun setGait(name: String) {
        // Sets only the name, so the gait must already be registered in gaits or defaultGait
        // throws.
        gaitName = name
    }
}
