/*
 * Defines the village dog as an Animal that layers Spine animations: the base animation on track
 * 0, a tail loop on track 1 and head motions on track 2. onLoaded sets up the walk and run gaits,
 * whose WalkCommand handlers choose a head track at each walk loop, and onTrackStarted chooses the
 * tail and head layers whenever a non-looping base animation starts. Observable properties push
 * the stick and mouth slot alpha, and the hidden-bone location, to the skeleton or the landscape
 * info on every assignment. updateSkin builds a composite skin from a season dirt skin and an
 * outfit chosen by temperature, on initialization and on each weather change. Piecewise speed
 * curves for the walk, run and jump transitions feed getAnimationSpeed. When a script finishes, a
 * new DogScript is posted to run, unless the actor is disposed or another script has started.
 */
package village.dog

import app.arena.ArenaTarget
import actor.command.ScriptedWalk
import animal.Animal
import animal.CatPose
import app.arena.ActivityResult
import app.arena.ArenaLevel
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.command.Command
import app.ui.item.AnimationInfo
import app.ui.item.GuideItem
import app.ui.item.MapGuideItem
import color.ColorTransformUtils
import debug.DebugFlags
import time.Clock
import geometry.Point2
import landscape.spine.AnimationParams
import landscape.spine.Curve
import math.MathUtils
import random.RandomSource
import rs.core.MpLogger
import rs.core.json.JsonHelper
import rs.core.severe
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import time.units.AnimationNames
import time.units.DelegateFactory
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.math.pow
import kotlin.random.Random

class DogActor(arena: BaseArena): Animal(arena) {
    companion object {
        /**
         * Each array is built by AnimationNames.buildNames from a prefix, a count and a start
         * value. The same instances back both the sound getters and the animation properties
         * below, so sounds and animations always resolve to identical names.
         */
        private val barkSounds = AnimationNames.buildNames("village/dog_bark_", 3, 1)
        private val digSounds = AnimationNames.buildNames("village/dog_dig_", 6, 1)
        private val digWinterSounds = AnimationNames.buildNames("village/dog_dig_winter_", 6, 1)
        private val sitIdleSounds = AnimationNames.buildNames("sit/idle_", 5, 1)
        private val liePawsIdleSounds = AnimationNames.buildNames("lie/on_paws/idle_", 4, 1)

        /** The dog's digging sounds, without their extension. */
        fun getSoundNames(): Array<String> = digSounds

        /** The sounds of the dog opening a gift: it barks. */
        fun getUnwrapSounds(): Array<String> = barkSounds
        /**
         * WalkLoopHandler picks from this list at random when the tail is not happy and no stick
         * is held.
         */
        private val walkTracks = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track")
        /**
         * WalkLoopHandler picks from this list when the tail is happy. onTrackStarted uses the
         * same three names as literals, so a rename must change both places.
         */
        private val headTracks = arrayOf(
            "idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath")

        /**
         * These getters return the companion's arrays themselves, not copies. Arrays are mutable,
         * so a caller that writes into one changes it for every later reader.
         */
        val liePawsIdleAnims: Array<String>
            get() = liePawsIdleSounds

        val sitIdleAnims: Array<String>
            get() = sitIdleSounds

        val headTrackAnims: Array<String>
            get() = headTracks

        val walkTrackAnims: Array<String>
            get() = walkTracks

        val barkAnims: Array<String>
            get() = barkSounds

        val digAnims: Array<String>
            get() = digSounds

        val digWinterAnims: Array<String>
            get() = digWinterSounds

        fun getDefaultSounds(): Array<String> = digSounds

        fun getWinterSounds(): Array<String> = digWinterSounds
    }

    /**
     * setMouthItem and takeItem set this value, and resetState sets it back to NONE. It reaches
     * the skeleton only in onInitialized, which maps it to the "mouth" attachment.
     */
    enum class MouthItem { NONE, BONE, SAUSAGE }

    /**
     * dog location where a bone was hidden
     */
    class BoneLocation(private val x: Float, val levelId: ArenaLevel.LevelId) {
        /**
         * applyBoneAttribute stores this object as the landscape "bone" attribute, and
         * applyLandscapeInfo reads it back using the keys "x" and "level". The keys on both sides
         * must stay in step.
         */
        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonHelper.putFloatIfChanged(map, "x", x)
            JsonHelper.putString(map, "level", levelId.getAsString())
            return JsonObject(map)
        }
    }

    /**
     * Each gait gets its own WalkCommand, whose callback builds a new WalkLoopHandler for the
     * command it is given. The callback casts that command to ScriptedWalk, so any other command
     * type throws ClassCastException.
     */
    inner class WalkCommand(name: String) : MapGuideItem(name) {
        init {
            callback = { WalkLoopHandler(it as ScriptedWalk) }
        }
    }

    /**
     * On each walk loop start the dog plays a random head or walk track on track 2.
     * When the stick is attached he plays the head stick track instead.
     */
    private inner class WalkLoopHandler(private val command: ScriptedWalk) : GuideItem.TrackListener() {
        /**
         * At the start of each loop, a head track fades in over 0.35 seconds and track 1 fades to
         * empty over 0.1 seconds, so no tail loop continues while walking.
         */
        override fun onLoopStart(walkTrack: SpineTrackEntry, i: Int) {
            playHeadAnimation(0.35f)
            spine.state.setEmptyAnimation(1, 0.1f)
        }

        /**
         * The head animation is chosen in priority order: stick alpha above 0.5, then a happy
         * tail, then the walk tracks. The Boolean in the pair is the loop flag, which is true only
         * for the stick. Nothing plays if walking is disabled, or if the remaining walk time is
         * known and shorter than the animation. For example, a 2 s animation at timeSpeed 2 counts
         * as 1 s, so a 1.5 s walk still plays it, but a 0.8 s walk does not.
         */
        private fun playHeadAnimation(mixDuration: Float = 0f) {
            val n: Pair<String, Any> = when {
                stickSlotAlpha > 0.5f -> "idle/tracks/head_stick" to true
                isTailHappy() -> headTrackAnims.random() to false
                else -> walkTrackAnims.random() to false
            }
            val walkValue = getWalkValue()
            val duration = spine.state.getAnimationDuration(n.first) / DebugFlags.timeSpeed

            val enabled = isWalkEnabled()
            if ((!walkValue.isNaN() && walkValue < duration) || !enabled) return
            playAnimation(2, n.first, n.second as Boolean, mixDuration = mixDuration).setListener(this::onTrackEvent)
        }

        /**
         * Only a callback whose index argument is 3 chains the next head animation, and it does so
         * with no mix.
         */
        private fun onTrackEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
            if (i == 3) {
                playHeadAnimation()
            }
        }
    }

    /**
     * Each assignment runs setStickAlpha on the "Stick-stick" slot. Values above 0.5 switch head
     * selection to "idle/tracks/head_stick", both here and in onTrackStarted.
     */
    var stickSlotAlpha: Float by DelegateFactory.observable(0f) { setStickAlpha(it) }
        private set
    /**
     * This property writes the same "Stick-stick" slot as stickSlotAlpha, so whichever was
     * assigned last decides what is shown.
     */
    private var stickSlotVisible: Boolean by DelegateFactory.observable(true) { applyStickVisible(it) }
    private var mouthSlotVisible: Boolean by DelegateFactory.observable(true) { applyMouthVisible(it) }
    /**
     * Each assignment rewrites the landscape "bone" attribute, and null passes null through to
     * setAttribute.
     */
    var boneLocation: BoneLocation? by DelegateFactory.observable(null) { applyBoneAttribute(it) }

    /**
     * Both controllers are created with the actor and are released in doDispose.
     */
    val barkController: BarkController = BarkController(villageArena)
    private var lastEventTime: Long = 0
    private var tailHappy = false
    private var headStickEnabled = false
    private var mouthEnabled = false
    private var walkEnabled = true
    private var mouthItem: MouthItem = MouthItem.NONE
    val tailController: MeatProp = MeatProp(villageArena)

    /**
     * This array is passed to applyLightSlots on every color-transform update. Until
     * setAnimationQueue is called, it is empty.
     */
    private var animationQueue = emptyArray<String>()

    init {
        poseAnimation = "walk/default"
        name = "dog"
        prefix = "dog"
        label = "dog"
        slotNames = arrayOf("dog.skel")
        flipMode = 2
        scale = 0.09374999f
        isDirty = true
        stride = 100f
        setStopped(true)
    }

    private fun setStickAlpha(value: Float) {
        spine.setSlotAlpha("Stick-stick", value)
    }

    private fun applyStickVisible(v: Boolean) {
        spine.setSlotAlpha("Stick-stick", if (v) 1f else 0f)
    }

    private fun applyMouthVisible(v: Boolean) {
        spine.setSlotAlpha("mouth", if (v) 1f else 0f)
    }

    /**
     * requireInfo is called on each assignment, including the one made in applyLandscapeInfo.
     */
    private fun applyBoneAttribute(value: BoneLocation?) {
        arena.landscape.requireInfo().setAttribute("bone", value?.toJson())
    }

    override fun updateColorTransform2() {
        super.updateColorTransform2()
        applyLightSlots(animationQueue)
    }

    fun isMouthEnabled(): Boolean {
        return mouthEnabled
    }

    /**
     * The idle schedule is set on the DogScript before runScript is called, and both happen inside
     * loadAsync.
     */
    fun subscribeScriptEvents() {
        loadAsync {
            val dogScript = DogScript()
            dogScript.scheduleIdle()
            runScript(dogScript)
        }
    }

    /**
     * Chest and skull events are registered only when the actor is not busy. The gait click curves
     * are scaled by projectorScale, and the walk gait starts enabled while the run gait starts
     * disabled. The overrides map gives each walk/run transition its own length and animation.
     */
    override fun onLoaded() {
        if (!isBusy) {
            spine.stateData.addEvent("scene/digs/chest", 557, "chest_find")
            spine.stateData.addEvent("scene/digs/chest", 900, "chest_key")
            spine.stateData.addEvent("scene/digs/chest", 927, "chest_open")
            spine.stateData.addEvent("scene/digs/chest", 1417, "chest_close")
            spine.stateData.addEvent("scene/digs/chest", 1457, "chest_hide")
            spine.stateData.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
            spine.stateData.addEvent("scene/digs/dino_scull", 790, "bark")
            spine.stateData
        }
        spine.setSlotColorTransform("Shadow", ColorTransformUtils.fromColor(arena.backdropColor))
        val walk = WalkCommand("walk")
        walk.enabled = true
        walk.clickAction = Curve(181.2f * projectorScale, 175f * projectorScale)
        walk.longClickAction = Curve(162f * projectorScale, 144.6f * projectorScale)
        gaitWalk = walk
        val run = WalkCommand("run")
        run.scale = 6.7f
        run.clickAction = Curve(1362.4f * projectorScale)
        run.longClickAction = Curve(2449f * projectorScale)
        run.enabled = false
        gaitRun = run
        overrides = mapOf(
            ("run" to "walk") to AnimationInfo(2958.4f * projectorScale, "run/to_walk"),
            ("walk" to "run") to AnimationInfo(2221.5f * projectorScale, "run/from_walk"))
    }

    fun setWalkEnabled(value: Boolean) {
        walkEnabled = value
    }

    override fun createPose(pose: CatPose): Command {
        return DogPoseChangeAction(pose)
    }

    override fun onTapAction() {
        arena.context.handleActorTap("dog")
    }

    fun setMouthItem(value: MouthItem) {
        mouthItem = value
    }

    fun setHeadStickEnabled(value: Boolean) {
        headStickEnabled = value
    }

    fun isHeadStickEnabled(): Boolean {
        return headStickEnabled
    }

    fun setLastEventTime(value: Long) {
        lastEventTime = value
    }

    fun setAnimationQueue(value: Array<String>) {
        animationQueue = value
    }

    /**
     * This property is null when there is no script or when the script is not a ScriptArenaActor.
     * onTrackStarted returns early in that case.
     */
    private val dogScript: ScriptArenaActor?
        get() {
            val script: Script? = script
            return if (script is ScriptArenaActor) script else null
        }

    /**
     * This returns true only when the current ScriptArenaActor resolves the request to ACCEPT. A
     * missing script or any other script type gives false.
     */
    override fun canHandleRequest(request: String): Boolean {
        val script: Script = this.script ?: return false
        if (script !is ScriptArenaActor) return false
        return script.resolveActivity(request) == ActivityResult.ACCEPT
    }

    fun setMouthVisible(value: Boolean) {
        mouthSlotVisible = value
    }

    /**
     * A missing "bone" entry leaves boneLocation unchanged. A present entry is assigned through
     * the delegate, so it is written straight back to the landscape attribute. The cast to String
     * throws if "level" is absent.
     */
    override fun applyLandscapeInfo(landscapeInfo: LandscapeInfo) {
        val json = landscapeInfo.getJson("bone") as JsonObject?
        if (json != null) {
            boneLocation = BoneLocation(JsonHelper.getFloat(json, "x"), villageArena.getActorFactory().getLevelId(JsonHelper.getString(json, "level") as String))
        }
    }

    fun setMouthEnabled(v: Boolean) {
        mouthEnabled = v
    }

    /**
     * The mouth is made visible before the attachment is set. NONE passes an empty attachment
     * name. updateSkin runs last, so the skin is applied once the actor is initialized.
     */
    override fun onInitialized() {
        super.onInitialized()
        setMouthVisible(true)
        when (mouthItem) {
            MouthItem.BONE -> spine.setAttachment("mouth", "bone_1")
            MouthItem.SAUSAGE -> spine.setAttachment("mouth", "sosiska")
            MouthItem.NONE -> spine.setAttachment("mouth", "")
        }
        updateSkin()
    }

    /**
     * Layers are chosen only for a non-looping start on track 0, and only when the entry is not
     * the current track 0 entry or the tracker is not playing track 2. Old listeners on tracks 1
     * and 2 are removed first. The tail time scale is 1, except for a randomly drawn "tail_happy"
     * when the tail is not happy, which gets between 0.4 and 0.6. For example, a draw of 0.5 gives
     * 0.5.
     */
    override fun onTrackStarted(index: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        val actor = dogScript
        if  (actor == null) return
        if (index == 0 && (entry != trackAt(0) || !actor.tracker.isPlaying(2)) && !data.isLoop) {
            trackAt(2)?.removeListener()
            trackAt(1)?.removeListener()
            val n: Pair<String, Any> = if (tailHappy) "idle/tracks/tail_happy" to 1f else listOf(
                ("idle/tracks/tail_1" to 1f),
                ("idle/tracks/tail_2" to 1f),
                ("idle/tracks/tail_happy" to (0.4f + Random.nextFloat() * 0.2f))).random()
            val n1 = when {
                stickSlotAlpha > 0.5f -> "idle/tracks/head_stick" to true
                tailHappy -> listOf(
                    "idle/tracks/head_2" to false,
                    "idle/tracks/head_barks" to false,
                    "idle/tracks/head_breath" to false).random()
                else -> listOf(
                    poseName + "/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false).random()
            }
            val name = trackNames[0]
            // During start, end and gait transitions, the head track changes only while a stick is
            // held. Otherwise the current layers are left as they are.
            if (setOf("walk/start", "walk/end", "run/start", "run/end", "run/from_walk", "run/to_walk").contains(name)) {
                if (stickSlotAlpha > 0.5f) {
                    actor.tracker.playAnimation(2, AnimationParams(n1.first, n1.second as Boolean, false, data.isReverse, startTime = 0f, mixDuration = data.mixDuration))
                }
            } else if (name.startsWith("idle/") && !name.startsWith("idle/new")) {
                actor.tracker.playAnimation(1, AnimationParams(n.first, true, false, data.isReverse, startTime = 0f, mixDuration = data.mixDuration))
                actor.tracker.stopTrack(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.3f)
                trackAt(1)?.timeScale = n.second as Float
            } else if (name == "jump/default") {
                actor.tracker.stopTrack(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.2f)
                actor.tracker.playAnimation(2, AnimationParams("jump/default_head_stick", false, false))
            } else {
                // Turns stop both layers, with a 0.35 s fallback mix. Every other base stops only
                // the head track.
                if (name.startsWith("walk/turn")) {
                    actor.tracker.stopTrack(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                    actor.tracker.stopTrack(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                } else if (name == "run/turn") {
                    actor.tracker.stopTrack(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                    actor.tracker.stopTrack(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                } else {
                    actor.tracker.stopTrack(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                }
            }
        }
    }

    /**
     * stopPoint is the area under the "walk/end" speed curve in getSpeedForAnimation: walkSpeed ×
     * 0.96428573 for the flat part, plus MathUtils.segmentArea for the fall to zero. Dividing it
     * by walkSpeed turns it into a fraction. If "walk/end" is missing, "walk/end_left" is tried,
     * then "walk/end_right". The result is divided by 1.4.
     */
    override fun getAnimationSpeed(animName: String): Float {
        if (animName == "walk/end") {
            val stopPoint = walkSpeed * 0.96428573f + MathUtils.segmentArea(Point2(0.96428573f, walkSpeed), Point2(1f, 0f))
            val name = if (spine.state.hasAnimation(animName)) animName else "walk/end_left"
            return getAnimationDistance(if (spine.state.hasAnimation(name)) name else "walk/end_right", walkSpeed * effectiveScale, stopPoint / walkSpeed) / 1.4f
        } else if (animName == "run/end") {
            // This uses the same breakpoints as the "run/end" curve: a run-to-walk ramp up to
            // 0.30555555, a walk plateau of width 0.5277778 ending at 0.8333333, and a fall to
            // zero at 1.
            val stopPoint = (MathUtils.segmentArea(Point2(0f, runSpeed), Point2(0.30555555f, walkSpeed)) + 0.5277778f * walkSpeed + MathUtils.segmentArea(Point2(0.8333333f, walkSpeed), Point2(1.0f, 0.0f)))
            return getAnimationDistance(animName, this.runSpeed, stopPoint / this.runSpeed)
        }
        return super.getAnimationSpeed(animName)
    }

    /**
     * Both controllers are disposed here.
     */
    override fun doDispose() {
        barkController.dispose()
        tailController.dispose()
    }

    /**
     * The restart is posted rather than run inline. Inside the post, the actor is skipped if it
     * has been disposed, and nothing starts if a script was set in the meantime.
     */
    override fun doScriptFinish(script: Script) {
        app.thread.Clock.threadController.post {
            if (isDisposed) return@post
            if (this.script == null) {
                runScript(DogScript())
            }
        }
    }

    /**
     * This subscription is paired with the removal in doStageRemoved, which uses the same bound
     * reference.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        arena.context.weather.onChange.add(::onWeatherChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        arena.context.weather.onChange.remove(::onWeatherChange)
    }

    /**
     * The dog's own animations are added to the parent class's set.
     */
    override fun getStandaloneAnimations(): Set<String> {
        return super.getStandaloneAnimations() + setOf(
                "idle/sniffing",
                "sit/scratching_behind_the_ear",
                "idle/barks",
                "idle/shakes_off",
                "pose_change/stand_to_sit",
                "pose_change/sit_to_lie",
                "idle/digs_active",
                "idle/digs",
                "sit/howls_1",
                "idle/be_friends",
                "pose_change/sit_to_stand")
    }

    /**
     * Events that arrive before loading are ignored, because updateSkin reads the skeleton.
     */
    private fun onWeatherChange(e: Any?) {
        if (!isLoaded) return
        updateSkin()
    }

    /**
     * This holds the last skin name applied by updateSkin. It starts empty, so the first call
     * always applies a skin.
     */
    private var currentPoseName = ""

    /** Animation folder of the current pose, e.g. "sit" for "sit/tracks/default_head". */
    private val poseName: String
        get() = when (pose) {
            CatPose.SIT -> "sit"
            CatPose.LIE -> "lie"
            CatPose.LIE_ON_PAWS -> "lie/on_paws"
            CatPose.LIE_SIDE -> "rest"
            CatPose.LIE_BACK -> "back"
            else -> "idle"
        }

    /**
     * The outfit threshold is -5 when MpLogger.rd is set and -15 otherwise. A NaN temperature
     * always gives "grey". For example, at -10 the outfit is "sweater" or "telogreika_black" when
     * rd is set, but "grey" otherwise. The composite skin combines the seasonal dirt skin with the
     * outfit skin. A missing dirt skin is logged by severe and then throws in checkNotNull.
     */
    private fun updateSkin() {
        val temperature = arena.context.weather.current.temperature
        val skinName = when {
            !temperature.isNaN() && temperature < (if (MpLogger.rd) -5f else -15f) -> if (context.getSeasonalEvents().isSeasonActive) "sweater" else "telogreika_black"
            else -> "grey"
        }
        if (currentPoseName == skinName) return
        currentPoseName = skinName
        check(!spine.isDisposed)
        spine.skeleton.setSkin(currentPoseName)
        val skeleton = spine.skeleton
        val skin = CppSpineCompositeSkin("current")
        val season = if (arena.context.seasonId == "winter") "dirt/snow" else "dirt/summer"
        val dirtSkin = skeleton.findSkin(season)
        if (dirtSkin == null) {
            severe("dirtSkin is null")
        }
        skin.addSkin(checkNotNull(dirtSkin))
        val skin2 = checkNotNull(skeleton.findSkin(currentPoseName))
        skin.addSkin(skin2)
        check(!spine.isDisposed)
        skeleton.setSkin(skin)
        setCompositeSkin(skin)
    }

    fun isWalkEnabled(): Boolean {
        return walkEnabled
    }

    fun isTailHappy(): Boolean {
        return tailHappy
    }

    override fun resetState() {
        super.resetState()
        mouthItem = MouthItem.NONE
    }

    fun getMouthItem(): MouthItem {
        return mouthItem
    }

    fun getLastEventTime(): Long {
        return lastEventTime
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
    }

    /**
     * n is tp clamped to the range 0 to 1, but "turn_walking_start" uses the raw tp. For
     * "walk/start", n = 0.0625 gives 0.0625^0.25 = 0.5, which is half of walkSpeed. For
     * "jump/default", the speed is runSpeed before 0.36363637 and walkSpeed after, both times
     * track 0's timeScale. It throws if track 0 is absent.
     */
    override fun getSpeedForAnimation(name: String, tp: Float): Float {
        val n = tp.coerceIn(0.0f, 1.0f)
        return when(name) {
            "jump/default" -> {
                val t = checkNotNull(trackAt(0)).timeScale
                (if (n < 0.36363637f) runSpeed else walkSpeed) * t
            }

            "run/end" -> {
                if (n < 0.8333333f) {
                    MathUtils.progress(n, 0.0f, 0.30555555f).let { runSpeed + (walkSpeed - runSpeed) * it }
                } else {
                    MathUtils.progress(n, 0.8333333f, 1.0f).let { walkSpeed + (0.0f - walkSpeed) * it }
                }
            }

            "walk/start" -> {
                n.pow(0.25f) * (walkSpeed - 0.0f) + 0.0f
            }

            "walk/end" -> {
                if (n < 0.96428573f) {
                    walkSpeed
                } else {
                    MathUtils.progress(n, 0.96428573f, 1.0f).let { walkSpeed + (0.0f - walkSpeed) * it }
                }
            }

            "walk/stay" -> 0.0f
            "entrance_script/turn_walking_start" -> 40.0f * (1.0f - tp)
            "entrance_script/start_run", "entrance_script/end_run", "entrance_script/walking", "entrance_script/run" -> 40.0f
            else -> super.getSpeedForAnimation(name, tp)
        }
    }

    fun isWeekDay(): Boolean {
        val dayIndex = Clock.weekDay(arena.context.moment.localTime) - 1
        // Sunday is 0 and Saturday 6, so Monday to Friday are 1 to 5.
        return dayIndex >= 1 && dayIndex < 6
    }

    /**
     * Precipitation counts as wet only when it is active and is not snow.
     */
    fun isWetWeather(): Boolean {
        val precipitation = arena.context.weather.current.precipitation
        return precipitation.isActive() && !precipitation.isSnow()
    }

    /**
     * The cast throws when the script is not a ScriptArenaActor. The method returns 0 when the
     * current command is not a ScriptedWalk. Because 0 is below any positive duration,
     * playHeadAnimation then skips playing. The first queued walk is estimated in preference to
     * the current one.
     */
    private fun getWalkValue(): Float {
        val scriptActor = script as ScriptArenaActor
        val walk = scriptActor.commandProcessor.getCurrent() as? ScriptedWalk ?: return 0f
        return (scriptActor.commandProcessor.getCommandQueue().firstOrNull { it is ScriptedWalk } as ScriptedWalk? ?: walk)
            .estimateTime()
    }

    /** A place the dog goes to for a scene. */
    open class Target : ArenaTarget()

    /** The spot the dog was last put at. */
    var spot: ArenaTarget? = null
        private set

    /** Puts the dog at [target]'s x. */
    @JvmName("setSpotFn") fun setSpot(target: ArenaTarget) {
        spot = target
        // The position comes from ArenaTarget.computeX for this actor and the target, and spot is
        // kept so the target can be read later.
        worldX = ArenaTarget.computeX(this, target)
    }

    /** The dog's kennel by the house. */
    fun getKennel(): app.village.house.Kennel = (arena as village.VillageArena).house.kennel

    /** Whether the dog waits for what grandpa holds (it stays by him). */
    var isWaiting = false
        private set

    fun startWaiting() {
        isWaiting = true
    }

    fun stopWaiting() {
        isWaiting = false
    }

    /** Takes the item [label] in its mouth (grandpa's sausage or bone); false for what it cannot hold. */
    fun takeItem(label: String): Boolean {
        // Only "sosiska" and "bone" are accepted. Any other label returns false and leaves
        // mouthItem unchanged. The new item reaches the mouth attachment only on the next
        // onInitialized.
        val item = when (label) {
            "sosiska" -> MouthItem.SAUSAGE
            "bone" -> MouthItem.BONE
            else -> return false
        }
        setMouthItem(item)
        return true
    }
}
