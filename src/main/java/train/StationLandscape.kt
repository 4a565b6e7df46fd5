package train

import app.landscape2.Landscape
import app.landscape2.LandscapePart
import app.landscape2.LandscapeView
import app.season.landscape.SeasonTweener
import app.slot.Armature
import people.Engineer
import rs.core.task.RsTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/** The station ("com.yowindow.station"): steam trains come along the rails, stop at the platform and go on. */
class StationLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        view.setParallaxRange(15f, 2f)
        view.setHorizonDistance(1200f)
        // The camera: the train runs at depth 0, where it keeps the train's place; the locomotive's tint reads its scale.
        view.setOverlayEffect(projection.Projector())
        landscapeView = view

        // The railway finds its place in the season's sprite tree of the station.
        val season = SeasonTweener().apply { setGroupName("season") }
        season.parallaxDistance = 1200f
        view.rootPart.addChild2(season)
        season.addChild2(RailwayPart("train"))
    }
}

/**
 * The rails: loads the train's sprite tree (the landscape's "train" picture), which the view's
 * scene assets share, and sends one train after another, each stopping at the platform.
 */
class RailwayPart(path: String) : LandscapePart(path) {
    private var spriteTree: SpriteTree? = null
    var train: Train? = null
        private set

    override fun createPreloadTask(): RsTask = SpriteTreeDiskLoadTask(context.engine, landscape.assetsUrl + "/train", 4)

    override fun onPreloaded(task: RsTask) {
        spriteTree = (task as SpriteTreeDiskLoadTask).drawer
        requireView().assets.sceneAssets.textureBank.tree = spriteTree
    }

    override fun onAttach() {
        sendTrain()
    }

    override fun onDetach() {
        train?.let { if (!it.isDisposed) it.dispose() }
        train = null
    }

    /** A steam train sets off from beyond the left edge towards the platform, where it waits. */
    private fun sendTrain() {
        val tree = spriteTree ?: return
        val view = requireView()
        val s = pixelsPerMeter
        val train = Train(view, "steam")
        this.train = train
        val armature = Armature("engine")
        armature.container.addChild(tree.buildDisplayObjectForKeyOrNull("Rods")!!)
        val engineer = Engineer(view, tree.buildDisplayObjectForKeyOrNull("Engineer")!!)
        val locomotive = SteamLocomotive(train, view, tree.getDisplayObjectForKeyOrNull("Locomotive") as DisplayObjectContainer,
            armature, engineer, tree.buildDisplayObjectForKeyOrNull("HeadLight")!!)
        train.attachLocomotive(locomotive)
        train.cruiseVx = 0.02f * s
        train.x = train.leftEdge
        train.setStopX(view.landscapeWidth * 0.5f)
        train.onExit.add { _: Any? -> if (this.train === train) sendTrain() }
        getContainer().addChild(train)
        train.start()
    }
}
