/*
 * Builds and runs the village landscape. doInit starts the card loader and wind model, then
 * assembles the view's part tree: distant scenery, pond and ground go under a season tweener, and
 * fence, tree and pond layers go under the arena. The preload sets up the projector and, once the
 * UI atlas task succeeds, adds a second atlas load to the same composite task. Play changes go to
 * the wind model and sound controller, while tracks and shots go to the arena's actor tracker.
 * doDispose releases what doInit created.
 */
package village

import app.arena.ArenaActorBase
import app.landscape2.LandscapeView
import app.season.landscape.BirdFlock
import app.season.landscape.BushLandscapePart
import app.season.landscape.SeasonalImageUpdater
import app.season.landscape.SeasonalLandscapePart
import app.season.landscape.SeasonTweener
import app.village.house.HousePart
import balloon.BalloonsPart
import newyear.NewYearTree
import projection.Projector
import rs.core.json.JsonHelper
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.WrapperTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import sound.SoundController
import water.WaterPart
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageLandscape : ArenaActorBase(arena = VillageArena()) {
    val loader = CardRepository(this)
    private lateinit var balloons: BalloonsPart
    private lateinit var windModel: WindModel
    lateinit var soundController: SoundController
    lateinit var foreground: BushLandscapePart
    lateinit var newYearTree: NewYearTree
    private var seasonalActions: SeasonalActions? = null


    /**
     * Both getters cast the base arena, which holds because the constructor passes a VillageArena.
     */
    val arenaModel: HousePart
        get() = arena2.house

    val arena2: VillageArena
        get() = arena as VillageArena

    /**
     * Reads show_foreground from the landscape's custom JSON, with true as the fallback argument.
     */
    val isForegroundShown: Boolean
        get() = JsonHelper.getBoolean(requireInfo().customJson, "show_foreground", true)


    override fun initProjector() {
        val arena = landscapeView
        val p = Projector()
        // Lengths here are meters times pixels per meter; at 2 px/m the eye height becomes -260.
        p.setEyeHeight(-130f * arena.getPixelsPerMeter())
        p.centerX = arena.landscapeWidth / 2f
        p.setGroundY(760f * arena.getPixelsPerMeter())
        p.setNearZ(570f)
        p.setFarZ(800f)
        arena.setOverlayEffect(p)
    }

    override fun addPreloadWork(parent: CompositeTask) {
        // The parts' actors (house, tree, well) finish loading during the preload and place
        // themselves through the projector, so it is set up now too, not only at attach.
        initProjector()
        val atlasTask = context.uiAtlasTask
        if (atlasTask != null) {
            // Wrapping the atlas task lets the composite wait on it and react when it finishes.
            val waitTask = WrapperTask(atlasTask)
            waitTask.onFinishCallback = {
                loadUiLayer(atlasTask, this, parent, it)
            }
            parent.add(waitTask)
        }
    }

    override fun onLandscapeInfoChanged(delta: LandscapeInfoDelta) {
        // The custom JSON may have changed, so visibility is read again.
        foreground.visible = isForegroundShown
    }

    override fun captureShot(shotId: String, callback: () -> Unit) {
        // The callback runs only after the tracker has finished the shot.
        arena2.actorTracker.takeShot(shotId) {
            invokeCallback(callback)
        }
    }

    /**
     * windModel and soundController are created in doInit, so this must not run before it.
     */
    override fun onPlayChanged(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    override fun setTrack(trackId: String) {
        arena2.actorTracker.setTrack(trackId)
    }

    override fun clearTrack() {
        arena2.actorTracker.clearTrack()
    }

    override fun doDispose() {
        // seasonalActions exists only when doInit found manifest actions and a moment model.
        seasonalActions?.dispose()
        windModel.dispose()
        soundController.dispose()
        loader.dispose()
        // viewRoot may hold the UI atlas task set in loadUiLayer.
        viewRoot?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        loader.start()
        val view = LandscapeView(this)
        view.setParallaxRange(15f, 2f)
        view.setDensity(2.0833333f)
        view.setHorizonSmoothing(1f)
        view.setHorizonDistance(1200f)
        landscapeView = view

        val seasonTweener: SeasonTweener = SeasonTweener().apply {
            setDobName(null)
            setGroupName("season")
        }
        view.rootPart.addChild2(seasonTweener)

        // The wind model, and later the sound controller, start in the landscape's current play
        // state; the sound controller is given this wind model.
        windModel = WindModel().apply {
            attach(context)
            setPlay(isPlay())
        }

        val hillsLandscape = HillsLandscape().apply {
            distance = 2000f
        }
        seasonTweener.addChild2(hillsLandscape)

        val firsPart = SeasonalLandscapePart("firs", 800f).apply {
            parallaxDistance = 1200f
        }
        seasonTweener.addChild2(firsPart)
        // The arena gets the same 1200 parallax distance as the firs, pond, ground and road
        // layers.
        arena2.parallaxDistance = 1200f
        seasonTweener.addChild2(arena2)

        balloons = BalloonsPart("balloons").apply {
            setMaxAltitude(672 * view.getPixelsPerMeter())
            distance = 900f
        }
        seasonTweener.addChild2(balloons)

        val birdFlock = BirdFlock(600f, "birds").apply {
            birdType = "crow"
            setOffsetX(125f)
            distance = 850f
        }
        seasonTweener.addChild2(birdFlock)

        val pond = PondWaterPart().apply {
            parallaxDistance = 1200f

            setFrozenSeason(WaterPart.Season.WINTER)
        }
        seasonTweener.addChild2(pond)

        val ground = SeasonalImageUpdater("ground", 700f, 2000f).apply {
            snowEnabled = true
            parallaxDistance = 1200f
        }
        seasonTweener.addChild2(ground)

        val road = SeasonalLandscapePart("road", 700f).apply {
            winterEnabled = true
            parallaxDistance = 1200f
        }
        seasonTweener.addChild2(road)

        val groundFront = SeasonalLandscapePart("ground_front", 700f).apply {
            winterEnabled = true
            parallaxDistance = 1200f
        }
        seasonTweener.addChild2(groundFront)

        // The fence, tree, rocks and both pond layers belong to the arena rather than the tweener.
        val fence = SeasonalLandscapePart("fence", FENCE_WIDTH)
        arena2.addChild2(fence)

        newYearTree = NewYearTree(1420f, "newyearTree", null).apply {
            setTreeWidth(NEW_YEAR_TREE_WIDTH)
            setTreeHeight(680f)
            treeScale = 1.2f
        }
        arena2.addChild2(newYearTree)

        // 850 wide, ten less than the pond bottom.
        val stones = SeasonalLandscapePart("well_rocks", POND_BOTTOM_WIDTH - 10)
        arena2.addChild2(stones)

        val lowerPond = SeasonalLandscapePart("pond_bottom", POND_BOTTOM_WIDTH).apply {
            setKeepExisting(true)
        }
        arena2.addChild2(lowerPond)

        val upperPond = SeasonalLandscapePart("pond_top", POND_TOP_WIDTH)
        arena2.addChild2(upperPond)

        foreground = BushLandscapePart("foreground").apply {
            setScale3(0.9f)
            vectorVerticalShift = 30f
            vectorLeftX = 200f
            vectorRightX = 600f
            imagePath = "landscape/foreground/burdocks2"
            parallaxDistance = 2000f
            setDobName(null)
            visible = isForegroundShown
        }
        // The foreground hangs from the root part directly, outside the season tweener.
        view.rootPart.addChild2(foreground)

        // The landscape's actions (its surprise menu) follow the season and culture, when its manifest lists actions.
        if (requireInfo().manifest.actions != null && context.momentModel != null) {
            seasonalActions = SeasonalActions(this).also { it.start() }
        }

        soundController = SoundController(context, windModel).apply {
            setPlay(isPlay())
            start()
        }
    }

    private fun loadUiLayer(
        atlasTask: UiTextureAtlasLoadTask,
        landscape: VillageLandscape,
        parent: CompositeTask,
        event: TaskEvent
    ) {
        // A failed UI atlas load adds no further work.
        if (!atlasTask.isSuccess) {
            return
        }
        // Loads the ui atlas from localPath + "/ui" as part of the same parent task.
        val uiAtlasTask = TextureAtlasLoadTask(getRenderer(), localPath + "/ui", 2)
        parent.add(uiAtlasTask)
        landscape.viewRoot = uiAtlasTask
    }

    private fun invokeCallback(callback: () -> Unit) {
        callback.invoke()
    }

    companion object {
        private const val NEW_YEAR_TREE_WIDTH = 580f
        private const val POND_TOP_WIDTH = 1205f
        private const val POND_BOTTOM_WIDTH = 860f
        private const val FENCE_WIDTH = 1700f

        fun fenceWidth(): Float = FENCE_WIDTH
        /**
         * Returns the same 1205 as POND_TOP_WIDTH.
         */
        val pondTopWidthValue: Float
            get() = 1205.0f
    }
}
