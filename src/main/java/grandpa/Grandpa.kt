/*
 * Defines the village character named "grandpa", who wears a season-, weather- and
 * region-dependent cloth skin and runs one script at a time. A GrandpaState built from the village
 * landscape is advanced in preTick. Its mood picks his home-out clip and tiredness, and its level
 * and chance pick his next single action. onLoaded registers Spine sound and prop events (unless
 * silent) and builds his walk and run commands. After load an intro wander scene starts, and each
 * finished script is followed, on a posted callback, by a new wander scene when no script is set.
 * HomeDoorTask plays his home-in clip together with the house door's clip and may stage the pig or
 * grandma at the door.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena
import landscape.spine.Curve
import landscape.spine.SpineActor
import debug.DebugFlags
import geometry.Point2
import app.village.grandma.GrandmaScript
import grandpastate.GrandpaConfig
import grandpastate.GrandpaState
import app.village.human.ScriptHuman
import app.village.human.VillageHuman
import app.raltenia.PigActor
import region.ContextKind
import rs.core.MpLogger
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import random.RandomUtil
import routes.Route
import rs.core.event.ObservableValue
import village.VillageArena
import village.VillageLandscape
import world.WorldSettings
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A resident whose five behaviour actors are created with the same arena as he is and disposed
 * together in doDispose.
 */
class Grandpa(arena: BaseArena) : VillageHuman(arena), app.village.human.ResidentHuman {
    /**
     * The cast fails with ClassCastException unless the arena's landscape is a VillageLandscape,
     * so this actor only works in village arenas.
     */
    private val state: GrandpaState = GrandpaState(arena.landscape as VillageLandscape)

    /**
     * Returned as the walk's start progress by getWalkStartProgress.
     */
    private val stepScale = 0.13333334f

    /**
     * Returned by getWalkEndFrom; it starts at 0.
     */
    private var walkEndFrom: kotlin.Float = 0f

    /**
     * Returned by getWalkEndTo as the walk's end progress.
     */
    private val bodyHeight = 0.6f

    /**
     * Set through setClothName; getDefaultSkin uses it only after the winter, heat and
     * American-region rules have not applied, and null falls back to the holiday or normal cloth.
     */
    private var clothName: String? = null

    /**
     * Unlike the run command that onLoaded installs as gaitRun (scale 3), this one uses scale 2
     * and is only handed out by getRunAction.
     */
    private val runAction = RunAction(this)

    private val fishingBehavior = SosiskaActor(arena)

    private val pattyCakeBehavior = StickActor(arena)

    private val woodcutBehavior = WaterPluhActor(arena)

    private val wellBehavior = WaterSplashActor(arena)

    /**
     * The JvmName is needed because the property's default JVM getter would be getDogBehavior,
     * which clashes with the explicit getDogBehavior() function below.
     */
    @get:JvmName("dogBehaviorValue") val dogBehavior = SnowAngelsActor(arena)

    init {
        // These are identity and skin defaults; onLoaded later sets skin to "cloth/holiday"
        // whatever was set here.
        name = "grandpa"
        skin = "grandpa"
        defaultSkinName = "grandpa"
        slotNames = arrayOf(
            "grandpa.skel"
        )
        overrides = mapOf(
            "grandpa" to 1,
            "fisherman" to 2
        )
        poseAnimation = "walk/0"
        flipMode = 1
        scale = 0.78124994f
        // "cloth/rain" is the override skin, while the three skins listed next are the ones marked
        // overridable.
        overrideSkin = "cloth/rain"
        overridableSkins = arrayOf(
            "cloth/normal",
            "cloth/holiday",
            "cloth/american"
        )
        hatSlots = arrayOf(
            "hat",
            "hat_1",
            "hat_3_2",
            "hat_anfas",
            "hat_back",
            "hat_profil"
        )
        lateralStride = 109.37499f
        diagonalViewSpeed = 20.0f
        stride = 15.0f
        idleSpeed = 1.3f
        isStanding = true
    }

    private fun addShovelEvents() {
        val stateData = spine.stateData
        // Both events fire the same sound, named "snd_ru/hoo" after the concatenation, at frames
        // 30 and 60 of the shovel clip.
        stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun addDigHoleEvents() {
        val stateData = spine.stateData
        // These are the start frames of the nine dig cycles in the long dig clip; each cycle gets
        // a spade tick 20 frames in and a ground drop 50 frames in, so the cycle at 70 fires at 90
        // and 120.
        val keys = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        // The bound is written as 9 rather than keys.size, so adding or removing a key needs this
        // number changed too.
        for (i in 0 until 9) {
            val start = keys[i]
            stateData.addEvent("diging/dig_hole", start + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", start + 50, "snd_ground_drop")
        }
    }

    /**
     * These are the same two offsets as one cycle of the long dig clip, for the single dig clip.
     */
    private fun addDigEvents() {
        val stateData = spine.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addFishingSummerEvents() {
        val stateData = spine.stateData
        stateData.addEvent("fishing/summer/start", 105, "float")
        stateData.addEvent("fishing/summer/success", 80, "water_catch")
        stateData.addEvent("fishing/summer/success", 95, "snd")
        stateData.addEvent("fishing/summer/success", 223, "bucket")
        stateData.addEvent("fishing/summer/success", 290, "float")
        stateData.addEvent("fishing/summer/fail", 80, "water_catch")
        stateData.addEvent("fishing/summer/fail", 203, "throw")
        stateData.addEvent("fishing/summer/fail", 230, "ground_touch")
        stateData.addEvent("fishing/summer/fail", 265, "float")
        stateData.addEvent("fishing/summer/fail_cola", 75, "water_catch")
        stateData.addEvent("fishing/summer/fail_cola", 208, "drinking_cola")
        stateData.addEvent("fishing/summer/fail_cola", 298, "throw")
        stateData.addEvent("fishing/summer/fail_cola", 310, "ground_touch")
        stateData.addEvent("fishing/summer/fail_cola", 348, "float")
        // The skeleton name is assigned here, and this method is only reached from addSoundEvents,
        // so it is set only when grandpa is not silent.
        skeleton = "grandpa"
    }

    /**
     * Draws a debug mood bar above grandpa: a black 100×5 strip centred on his x, with a white
     * fill of the same size named so other code can find it.
     */
    private fun addMoodIndicator() {
        val indicator = ColorQuad()
        indicator.width = 100f
        indicator.height = 5f
        indicator.x = -50f
        // With a hit rect 100 high, the bar sits at y = -130; with no hit rect it sits at 0.
        indicator.y = (this.hitRect?.height ?: 0f) * -1.3f
        // black background: all color channels are zero
        val channel = (255 * 0f).toInt()
        // Packs the channel into 0xRRGGBB with red shifted 16, green 8 and blue unshifted, each
        // clamped to 255; with every channel 0 the colour is 0.
        indicator.color = min(channel, 255) or ((min(channel, 255) shl 16) or (min(channel, 255) shl 8))
        landscapeView.getContainer().addChild(indicator)

        val filling = ColorQuad()
        filling.name = "mood_indicator"
        filling.width = indicator.width
        filling.height = indicator.height
        filling.x = 0f
        filling.y = 0f
        filling.color = 0xffffff
        // The fill is created at 0,0 and moved onto the background's position by also, just before
        // it is added, so it covers the background exactly.
        landscapeView.getContainer().addChild(filling.also { it.x = indicator.x; it.y = indicator.y })

        // This is grandpa's own isVisible; with it false, isVisibleToPlayer returns true unless
        // the hidden flag is set.
        isVisible = false
    }

    private fun addPattyCakeEvents() {
        val stateData = spine.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        // This is the only event on the consolation clip, a named callback at frame 300 rather
        // than a sound.
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    /**
     * This is the single entry point for all event tables; onLoaded calls it only when grandpa is
     * not silent, so silent instances get no Spine events at all.
     */
    private fun addSoundEvents() {
        val stateData = spine.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("tree/kick_tree", 13, "snd")
        stateData.addEvent("tree/kick_winter_tree", 15, "snd")
        stateData.addEvent("tree/shake_apple_tree", 16, "snd")
        stateData.addEvent("tree/shake_apple_tree", 39, "snd")
        stateData.addEvent("tree/shake_apple_tree", 62, "snd")
        stateData.addEvent("tree/shake_apple_tree", 82, "snd")
        stateData.addEvent("tree/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        stateData.addEvent("duck/krya_krya", 30, "snd")
        addPattyCakeEvents()
        addDigEvents()
        addDigHoleEvents()
        addThrowShovelEvents()
        addShovelEvents()
        addWellEvents()
        // This adds the dance event inline instead of through a helper; it goes on the same
        // stateData as the rest.
        spine.stateData.addEvent("schaman/dance", 64, "snd")
        addFishingSummerEvents()
        addFishingWinterEvents()
    }

    private fun addThrowShovelEvents() {
        val stateData = spine.stateData
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /**
     * Grouped by event name rather than by frame; the take-water clip gets four bucket, six handle
     * and two pour events.
     */
    private fun addWellEvents() {
        val stateData = spine.stateData
        stateData.addEvent("well/take_water2", 50, "put_buckets")
        stateData.addEvent("well/take_water2", 231, "put_buckets")
        stateData.addEvent("well/take_water2", 330, "put_buckets")
        stateData.addEvent("well/take_water2", 556, "put_buckets")
        stateData.addEvent("well/take_water2", 77, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 115, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 378, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 406, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 449, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 670, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 280, "pour_water")
        stateData.addEvent("well/take_water2", 609, "pour_water")
        stateData.addEvent("well/walk_empty_bucket", 2, "step_left")
        stateData.addEvent("well/walk_empty_bucket", 18, "step_right")
    }

    private fun addFishingWinterEvents() {
        val stateData = spine.stateData
        stateData.addEvent("fishing/winter/success", 65, "snd")
        // On the success clip the catch event at 64 is added after the sound at 65; the calls are
        // listed out of frame order.
        stateData.addEvent("fishing/winter/success", 64, "water_catch")
        stateData.addEvent("fishing/winter/success", 120, "snd")
        stateData.addEvent("fishing/winter/success", 175, "bucket")
        stateData.addEvent("fishing/winter/fail", 64, "water_catch")
        stateData.addEvent("fishing/winter/fail_cola", 64, "water_catch")
        stateData.addEvent("fishing/winter/fail_cola", 190, "drinking_cola")
        stateData.addEvent("fishing/winter/fail_cola", 279, "throw")
    }

    override fun onLoaded() {
        // Event tables must exist before the clips play, so they are registered here on load
        // rather than in init.
        if (!isSilent()) {
            addSoundEvents()
        }
        // This forces the holiday cloth on load, regardless of getDefaultSkin's rules.
        skin = "cloth/holiday"
        // Tints the glare slot with the arena's backdrop colour.
        spine.setSlotColor4("fx_0003_glare_1", arena.backdropColor)
        // Actor tracing is on only when the landscape info's show_actor_trace flag is true.
        getVillageArena().toggleActorTrace(this, getLandscapeInfo().getBoolean("show_actor_trace"))

        val command = WalkLoopCommandFactory(this, "walk")
        // Curve values scale with projectorScale; at scale 2 the click curve gets 39.6, and the
        // long click gets 57.18 and 22.3.
        command.clickAction = Curve(this.projectorScale * 19.8f)
        command.longClickAction = Curve(this.projectorScale * 28.59f, this.projectorScale * 11.15f)
        command.iconRes = 4
        command.badgeRes = 15
        command.enabled = true
        command.visible = true
        this.gaitWalk = command

        val runFactory = WalkLoopCommandFactory(this, "run")
        runFactory.title = "run"
        runFactory.subtitle = "default"
        // This new run factory, not the runAction field, becomes gaitRun.
        runFactory.scale = 3f
        this.gaitRun = runFactory
    }

    /**
     * The index argument is ignored: the result is the home-out clip for the current mood, paired
     * with the house door's matching clip.
     */
    override fun getBodyPart(i: Int): Pair<String, String> {
        // Mood 1 picks the happy clip, 2 the sad clip and any other value the plain one; if
        // grandpa's Spine lacks the chosen clip, "home_out" is used instead.
        val emotion = state.getMood()
        val walkName = when (emotion) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        var currentWalkName = walkName
        if (!spine.state.hasAnimation(currentWalkName)) {
            currentWalkName = "home_out"
        }
        // The door clip depends on which entry of GrandpaConfig.getHomeOutAnimations() the chosen
        // walk clip equals, index 0 or 1; any other clip gets the plain door opening.
        val currentDoorName = when (currentWalkName) {
            GrandpaConfig.getHomeOutAnimations()[0] -> "open_home_out_happy"
            GrandpaConfig.getHomeOutAnimations()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        // If the house's Spine lacks the chosen door clip, the plain "open_home_out" is returned
        // in its place.
        return Pair(
            currentWalkName,
            if (getVillageArena().house.house.spine.state.hasAnimation(currentDoorName)) currentDoorName else "open_home_out"
        )
    }

    override fun onInitialized() {
        // Clears the name held for track 0 and puts the skeleton back in its setup pose.
        trackNames[0] = ""
        spine.skeleton.setToSetupPose()
    }

    /** Grandpa has no set walk or run speed (NaN): a clip with none moves him at his stride's pace. */
    override fun getSpeedForAnimation(name: String, progress: Float): Float =
        super.getSpeedForAnimation(name, progress).takeUnless { it.isNaN() } ?: strideSpeed()

    /** His stride's pace, which stands for his walk speed (the duck swim's strokes are paced by it). */
    fun strideSpeed(): Float = abs(walkStep) / WorldSettings.distanceScale

    override fun getWalkStartProgress(): Float = stepScale
    override fun getWalkEndFrom(): Float = walkEndFrom
    override fun getWalkEndTo(): Float = bodyHeight
    /**
     * Returns false while the hidden flag is set, otherwise the inverse of isVisible.
     */
    fun isVisibleToPlayer() = if (getHiddenFlag().value) false else !isVisible

    /**
     * Each read builds a new HomeDoorTask with the default direction 1.
     */
    override val scriptState: ScriptHuman.HomeInCommand
        get() = HomeDoorTask(this)

    /**
     * Returns true only outdoors, when the container's child named "chicken" is a SpineActor with
     * a script and a loaded Spine.
     */
    fun isChickenLoaded(): Boolean {
        if (this.isIndoors()) return false
        val result = landscapeView.getContainer().getChildByNameOrNull("chicken")
        if (result !is SpineActor) return false
        if (result.script == null) return false
        return result.spine.isLoaded
    }

    fun getNakedFlowersCloth(): String {
        // Only a holiday in the restricted region gets the "_p" variant.
        if (context.getSeasonalEvents().isHoliday() && getRegion() == ContextKind.getRestricted()) {
            return "cloth/naked_flowers_p"
        } else {
            return "cloth/naked_flowers"
        }
    }

    /**
     * The American list swaps the holiday and normal cloths for "cloth/american"; both lists share
     * the naked and winter cloths.
     */
    override fun getAnimationCandidates(): List<String> {
        if (getRegion().isAmerican()) {
            return listOf(
                "cloth/american",
                "cloth/naked_flowers",
                "cloth/naked_gray",
                "cloth/naked_strip",
                "cloth/winter"
            )
        }
        return listOf(
            "cloth/holiday",
            "cloth/naked_flowers",
            "cloth/naked_gray",
            "cloth/naked_strip",
            "cloth/normal",
            "cloth/winter"
        )
    }

    fun isInteractiveScript(): Boolean {
        // This reads isVisibleToPlayer as written, so the check passes only while the hidden flag
        // is set or isVisible is true.
        if (isVisibleToPlayer()) return false
        val script = this.script ?: return false
        val singleAction = script as? ActorSceneBase ?: return false
        // The match compares exact classes via ::class, so a subclass of a listed command does not
        // count.
        if (singleAction is GrandpaSingleAction) {
            if (listOf(
                    GrandpaSingleAction.GoOutWithGunAction::class,
                    GrandpaSingleAction.PeepOutAction::class,
                    GrandpaSingleAction.PeepOutCandleAction::class
                ).contains(singleAction.commandProcessor.getCurrent()::class)
            ) return true
        }
        // For any ActorSceneBase, being mid-way through the home-in task or a home-out command
        // also counts.
        return listOf(
            HomeDoorTask::class,
            ScriptHuman.HomeOutCommand::class
        ).contains(singleAction.commandProcessor.getCurrent()::class)
    }

    /**
     * Set union removes duplicates between the parent's clips, the config's home-out clips and
     * these five.
     */
    override fun getStandaloneAnimations(): Set<String> {
        return super.getStandaloneAnimations() + GrandpaConfig.getHomeOutAnimations() + setOf(
            "run/run",
            "umbrella/start_left",
            "umbrella/end_left",
            "joy/joy_jump",
            "stretch"
        )
    }

    /**
     * Rules apply in order: winter season, then heat without rain, then American region, then the
     * chosen cloth name, then holiday or normal.
     */
    override fun getDefaultSkin(): String {
        val village = landscapeView.landscape
        val langInfo = getRegion()
        if (context.seasonId == "winter") {
            if (langInfo.isAmerican()) {
                return "cloth/winter_american"
            }
            return "cloth/winter"
        }
        // At 25° and raining, this branch is skipped; a non-American grandpa with no cloth name
        // outside a holiday then gets "cloth/normal".
        if (context.weather.current.temperature > 20f && !context.weather.current.precipitation.isRain()) {
            return getNakedFlowersCloth()
        }
        if (langInfo.isAmerican()) {
            return "cloth/american"
        }
        var result = clothName
        if (result == null) {
            result =
                if (context.getSeasonalEvents().isHoliday()) "cloth/holiday" else "cloth/normal"
        }
        return result
    }

    /**
     * Advances grandpa's state here; the next action and the mood-dependent clips read it.
     */
    override fun preTick() {
        state.tick()
    }

    class RunAction(human: VillageHuman) : VillageHuman.WalkLoopCommandFactory(human, "run") {
        init {
            title = "run"
            subtitle = "default"
            scale = 2.0f
        }
    }

    class HomeDoorTask(private val grandpa: Grandpa, private val direction: Int = 1) : ScriptHuman.HomeInCommand() {

        /**
         * Returns the arena's pig on every read, so staging always uses the current pig.
         */
        private val humanNode: PigActor
            get() = villageArena().pig

        /**
         * Picks one door scene at random and plays grandpa's home-in clip with the house door's
         * clip, staging the pig or grandma for scenes 2 and 3.
         */
        override fun onHomeInDone() {
            grandpa.direction = direction

            // Scene 0 is always possible; 1 needs the door's idle finished and no suppression, and
            // 2 also needs a pig that is not busy. With the pig busy the choice is between 0 and
            // 1, each equally likely.
            val candidates = ArrayList<Int>()
            candidates.add(0)
            if (canPlayScene() && !grandpa.isSceneSuppressed()) {
                candidates.add(1)
                if (!humanNode.isBusy) {
                    candidates.add(2)
                }
            }
            val answer = candidates.random()
            // Throws IllegalStateException when the arena has no house actor.
            val doorActor = checkNotNull(villageArena().house.house)
            val openGrandmaHouseDoorsPoint = doorActor.worldPositionXZ
            // A target set on the command takes priority over the randomly picked door clip pair.
            var object1 = getTarget()
            if (object1 == null) {
                object1 = pickDoorAnimation(answer)
            }
            // The threshold is only set while unset (NaN): scene 1 gives 3, scenes 2 and 3 give
            // 286/30f, about 9.53, and any other gives 1.
            if (getHideThreshold().isNaN()) {
                val dx = when (answer) {
                    1 -> 3f
                    2 -> 286 / 30f
                    3 -> 286 / 30f
                    else -> 1f
                }
                setHideThreshold(dx)
            }
            // Grandpa's clip plays once on track 0, and the door's transition plays at the
            // script's speed.
            val trackEntry1 = script.tracker.playNamed(0, object1.first, false)
            villageArena().sceneNodes.playDoorTransition(object1.second, script.speedScale)
                // The house's track 1 entry is paired with grandpa's only when both exist.
                val trackEntry2 = villageArena().house.house.trackAt(1)
            if (trackEntry1 != null && trackEntry2 != null) {
                script.trackPairs.add(Pair(trackEntry1, trackEntry2))
            }
            // For scene 2 the pig's staging waits for its async load; the callback receives the
            // loaded actor.
            when (answer) {
                2 -> {
                    humanNode.loadAsync { openDoorWithSound(this, openGrandmaHouseDoorsPoint, trackEntry1, it) }
                }
                3 -> {
                    val grandma = villageArena().grandma
                    grandma.direction = 2
                    grandma.runScript(object : GrandmaScript("pan") {
                        override fun beforeStart() {
                            // Grandma waits 4100 ms, is reset and placed 5 and 1 units off the
                            // house door's position, plays the pan door clip and then finishes.
                            addDelay(4100L)
                            addCallback {
                            grandma.resetState()
                            grandma.worldPositionXZ =
                                Point2(
                                    openGrandmaHouseDoorsPoint.values[0] + 5f,
                                    openGrandmaHouseDoorsPoint.values[1] + 1f
                                )
                            
                            }
                            addPlay("door_open/pan")
                            addCallback { finish() }
                        }
                    })
                }
            }
            // This is queued after all scene setup, whichever scene was picked.
            villageArena().sceneNodes.playDoorAnimation("idle", 1f, true)
        }

        fun villageArena(): VillageArena {
            return grandpa.getVillageArena()
        }

        /** A door scene may play while the door is not looping an idle. */
        private fun canPlayScene(): Boolean = villageArena().sceneNodes.isIdleFinished()

        private fun pickDoorAnimation(type: Int): Pair<String, String> {
            val state = grandpa.spine.state
            // Scene clips are only used when not suppressed and when the Spine has them; type 0,
            // or a missing clip, falls through to the plain walk-in.
            if (!grandpa.isSceneSuppressed()) {
                when (type) {
                    1 -> if (state.hasAnimation("home_in/scene")) {
                        return Pair("home_in/scene", "open_home_in_scene")
                    }
                    2 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                    3 -> if (state.hasAnimation("home_in/scene_pig2")) return Pair("home_in/scene_pig2", "open_with_pan")
                }
            }

            // Prefers the direct home-in clip when present, else "home_in"; both pair with the
            // plain door opening.
            val walkAnim = if (state.hasAnimation("home_in/direct")) "home_in/direct" else "home_in"
            return Pair(walkAnim, "open_home_in")
        }

        /**
         * Places the pig at grandpa's x and just in front of the door, plays one of two
         * door-opening clips at the script's speed, and schedules a pig sound.
         */
        private fun openDoorWithSound(
            task: HomeDoorTask,
            houseDoorsPoint: Point2,
            grandpaDoorTrack: SpineTrackEntry?,
            actor: ArenaActor
        ) {
            task.humanNode.resetState()
            task.humanNode.direction = 2
            task.humanNode.worldX = task.grandpa.worldX
            task.humanNode.worldZ = houseDoorsPoint.values[1] + 1
            // The upper bound is exclusive, so the sound is pig3, pig4 or pig5.ogg.
            val pigTrackNumber = Random.nextInt(3, 6)
            // 120000 / 30 gives 4000, passed as milliseconds to the sound delay.
            val soundDelay = 120000 / 30f
            val u = task.script.stateMachine
            u.playSoundPathAfter(soundDelay.toLong(), "pig$pigTrackNumber.ogg")
            val openDoorAnimation = listOf(
                "scene/open_door",
                "scene/open_door2"
            ).random()
            val grandmaDoorTrack = task.humanNode.setAnimation(0, openDoorAnimation, false, true)
            grandmaDoorTrack.timeScale = task.script.speedScale
            // When the pig's clip completes, the pig exits via onDoorOpened.
            grandmaDoorTrack.runOnComplete { onDoorOpened(task) }
            if (grandpaDoorTrack != null) {
                task.script.trackPairs.add(Pair(grandpaDoorTrack, grandmaDoorTrack))
            }
            task.humanNode.spine.update(0f)
        }

        private fun onDoorOpened(task: HomeDoorTask) {
            task.humanNode.exited()
        }
    }

    /**
     * The mood bar is drawn only with MpLogger.rd on and outside test mode; the intro scene then
     * starts once the async load calls back.
     */
    fun initAfterLoad() {
        if (MpLogger.rd && !DebugFlags.isTestMode) {
            addMoodIndicator()
        }
        loadAsync { runIntroScript(it) }
    }

    private fun runIntroScript(actor: ArenaActor) {
        val scene = GrandpaWanderScene()
        // Timers are started before the scene is handed to runScript.
        scene.startTimers()
        runScript(scene)
    }

    override fun doDispose() {
        fishingBehavior.dispose()
        pattyCakeBehavior.dispose()
        woodcutBehavior.dispose()
        wellBehavior.dispose()
        dogBehavior.dispose()
    }

    override fun doScriptFinish(script: Script) {
        // Posted, not run inline, so the next script is not started from inside the finishing
        // script's callback.
        threadController.post { startScriptIfAlive() }
    }

    private fun startScriptIfAlive() {
        // A disposed grandpa starts nothing, because the posted callback can run after disposal.
        if (isDisposed) return

        // A new wander scene starts only if nothing else set a script in the meantime.
        if (script == null) {
            // Back in the house after a scene (off the stage, where no script runs), he is put back at its door for his wander.
            if (stage == null) getVillageArena().getContainer().addChild(this)
            runScript(GrandpaWanderScene())
        }
    }

    fun pickDominantScript(): ActorSceneBase {
        // Counts characters by kind in first-seen order; LinkedHashMap keeps that order for maxBy.
        val count = LinkedHashMap<Int, Int>()
        getVillageArena().getCharacters().forEach {
            val type = it.getKind()
            count[type] = (count[type] ?: 0) + 1
        }
        // Throws IllegalStateException when the arena has no characters.
        check(count.isNotEmpty())
        // On a tie, maxBy keeps the first kind met, so kinds [3, 25] pick 3.
        val dominantAlternative: Int = count.maxBy { it.value }.key
        // Kind 25 as the most common kind starts single action 1; any other kind gets the bench
        // scene. For example, kinds [25, 3, 3] pick 3 and so the bench scene.
        if (dominantAlternative == 25) return GrandpaSingleAction(1)
        return GrandpaBenchScene()
    }

    fun getState3(): GrandpaState {
        return state
    }

    fun chooseNextAction() {
        // While hidden, no action is chosen and the chance is left unchanged.
        if (getHiddenFlag().value) return
        val action: GrandpaSingleAction =
            if (state.getLevel() == 0) {
                // The chance is read before it is reset below. With chance 0.05 the bounds are
                // -0.05 and 0.15, so a draw within them can't pass 0.5 and action 0 runs.
                if (RandomUtil.nextFloat(state.getChance() - 0.1f, state.getChance() + 0.1f) > 0.5f)
                    GrandpaSingleAction(3)
                else GrandpaSingleAction(0)
            } else if (isTired())
                GrandpaSingleAction(5)
            else GrandpaSingleAction(4)
        // Level 0 resets the chance to 0.05; other levels lower it by 0.1, never below 0.05, so
        // 0.3 becomes 0.2 and 0.1 becomes 0.05.
        if (state.getLevel() == 0) {
            state.setChance(0.05f)
        } else {
            state.setChance(max(0.05f, state.getChance() - 0.1f))
        }
        runScript(action)
    }

    /**
     * The count goes straight to setRepeatCount; the default is 0.
     */
    fun playAnimation(animation: String, count: Int = 0) {
        val script = GrandpaSingleAnimation(animation)
        script.setRepeatCount(count)
        runScript(script)
    }

    fun setClothName(clothName: String?) {
        this.clothName = clothName
    }

    fun getFishingBehavior() = fishingBehavior

    fun getDogBehavior() = dogBehavior

    fun getPattyCakeBehavior() = pattyCakeBehavior

    fun getWoodcutBehavior() = woodcutBehavior

    fun getWellBehavior() = wellBehavior

    fun getRunAction() = runAction

    /** Set while grandpa is hidden from the player; his door scenes are then suppressed. */
    private val hiddenFlag = ObservableValue(false)

    /** Set while grandpa may not wander (a scene holds him). */
    private val blocked = ObservableValue(false)

    /** Set while a pending condition ends grandpa's wandering. */
    private val condition = ObservableValue(false)

    /** The route grandpa follows now, null when none. */
    private var route: Route? = null

    /** A scene of grandpa's own (landscape-specific) that his wander scene may start, null when none. */
    private var ownScene: (() -> Script)? = null

    fun getHiddenFlag(): ObservableValue<Boolean> = hiddenFlag

    fun getBlocked(): ObservableValue<Boolean> = blocked

    fun getCondition(): ObservableValue<Boolean> = condition

    /**
     * This is the same value as the hidden flag.
     */
    fun isSceneSuppressed(): Boolean = hiddenFlag.value

    /** Grandpa is indoors while he is not on the stage. */
    fun isIndoors(): Boolean = !isSpawned

    /** Grandpa is tired in sad (rainy) mood. */
    fun isTired(): Boolean = state.getMood() == 2

    /** Grandpa's tiredness as a state; active while he is tired (he stretches on coming out). */
    val state3 = TiredState()

    inner class TiredState {
        // Active exactly while the mood is 2.
        fun isActive(): Boolean = isTired()

        /** His mood from 0 (sad, rainy) through 0.5 to 1 (happy, clear sky). */
        fun value(): Float = when (state.getMood()) {
            1 -> 1f
            2 -> 0f
            else -> 0.5f
        }
    }

    /** The kind of the landscape's region, from its culture. */
    fun getRegion(): ContextKind = ContextKind.of(context.culture)

    fun setRoute(route: Route?) {
        this.route = route
    }

    /**
     * Passing null removes the scene; hasOwnScene then returns false.
     */
    fun setOwnScene(factory: (() -> Script)?) {
        ownScene = factory
    }

    fun hasOwnScene(): Boolean = ownScene != null

    /**
     * Throws IllegalStateException when no factory is set; each call invokes the factory again.
     */
    fun createOwnScene(): Script = checkNotNull(ownScene).invoke()

    /** His bounds in the sled pose, measured on the sled ride's clip. */
    fun sledBounds(): geometry.Rect2 {
        // The bounds clip is restored in finally, so it returns to its old value even when
        // measureBounds throws.
        val saved = boundsAnimation
        boundsAnimation = "sled_ride/regular"
        try {
            return measureBounds()
        } finally {
            boundsAnimation = saved
        }
    }

    companion object {
        private val joyAnimations = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        /**
         * Returns the same array shared by every grandpa, not a copy.
         */
        fun getAnimationNames() = joyAnimations
    }

    /** The cloth skin he goes bare-chested in. */
    fun nakedClothSkin(): String = getNakedFlowersCloth()

    /**
     * Holds the name of the item given to setItem, so the next call can remove it.
     */
    private var heldItem: String? = null

    /** Puts [item] in his hands (the sled he pulls); null: empty-handed again. */
    fun setItem(item: app.ui.item.GuideItem?) {
        // The previous item is removed first, so setItem holds at most one item at a time.
        heldItem?.let { removeItem(it) }
        heldItem = item?.name
        // Only a non-null item is added; null leaves him empty-handed.
        if (item != null) addCarryItem(1, 1, item.name, null, 1f, 1f)
    }

    /**
     * The new clip replaces the pose animation set in init ("walk/0").
     */
    fun setIdleAnimation(name: String) {
        poseAnimation = name
    }

    private var moveAnimation: String? = null

    /** The clip he moves by (the sled pull's); "walk" is his own walk again. */
    fun setMoveAnimation(name: String) {
        // "walk" is stored as null, so moveAnimationName falls back to the gait's clip.
        moveAnimation = name.takeIf { it != "walk" }
    }

    /** The sled pull's clip, else his gait's own clip where the gait names one (the duck swim's "duck/run"), else his gait. */
    override val moveAnimationName: String
        get() = moveAnimation ?: currentGait.animationName?.let { buildAnimationName(it) } ?: super.moveAnimationName

    /** His bounds in his own pose. */
    fun walkBounds(): geometry.Rect2 {
        // Null is used as the bounds clip during the measurement, and the old one is restored in
        // finally.
        val saved = boundsAnimation
        boundsAnimation = null
        try {
            return measureBounds()
        } finally {
            boundsAnimation = saved
        }
    }

    /**
     * Delegates to setLevelId.
     */
    fun setLocationId(levelId: app.arena.ArenaLevel.LevelId) = setLevelId(levelId)

    private var sceneActive = false

    /** Marks grandpa as taken by a scene that sets it (the fishing) or given back. */
    fun setActive(value: Boolean) {
        // Holds the flag given by setActive.
        sceneActive = value
    }
}
