/*
 * Assembles the valley scene. doInit creates the landscape view and root and a wind model, then
 * adds seasonal parts, effect layers, birds, balloons, clouds, mountains and an optional egg hunt
 * layer, and last a sound controller fed by the wind. Play changes go to wind and sound, and
 * disposal stops both before the base class teardown. The fir layer reads windModel by casting its
 * landscape to this class.
 */
package landscape.effects

import app.landscape2.Landscape
import app.landscape2.LandscapePart
import app.landscape2.LandscapeView
import app.season.landscape.LandscapeRoot
import app.season.landscape.BirdFlock
import app.season.landscape.SeasonalLandscapePart
import app.season.landscape.SnowmanItem
import wind.WindModel
import floating.FloatingItem
import balloon.BalloonLayer
import cloud.CloudItem
import yo.lib.sound.ValleySoundController
import util.Bounds
import flags.LocationFlagView

class ValleyLandscape : Landscape() {
    /**
     * Set in doInit. It is publicly readable but privately writable, so the fir layer can read it
     * but not replace it.
     */
    lateinit var windModel: WindModel
        private set
    private lateinit var soundController: ValleySoundController

    /**
     * Both lateinit fields must already be set, so this relies on doInit having run first.
     */
    override fun onPlayChanged(value: Boolean) {
        windModel.setPlay(value)
        soundController.setPlay(value)
    }

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        // The horizon sits at 1200, the same distance most parts below get as parallax.
        landscapeView.setHorizonDistance(1200f)
        setLandscapeView(landscapeView)
        val landscapeRoot = LandscapeRoot()
        // The root is attached to this landscape and placed under the view's landscape holder
        // before any parts are added to it.
        landscapeRoot.attachTo(this, 2)
        landscapeView.landscapeHolder.addChild2(landscapeRoot)
        // The wind model is created before the fir layer is added, since that layer reads
        // windModel when attached; it starts in the current play state.
        windModel = WindModel()
        windModel.attach(context)
        windModel.setPlay(isPlay)
        // Parallax distances group parts by depth: 1000 for front, stump, firs, snowman and cloud;
        // 1200 for most mid-ground parts; 1500 for sheep, village hill, village, woodland and
        // balloons; 2000 for mountains.
        val front = SeasonalLandscapePart("front", 50f)
        front.winterEnabled = true
        front.setParallaxDistance(1000f)
        landscapeRoot.addChild2(front)
        val firEffectLayer = FirEffectLayer()
        firEffectLayer.setParallaxDistance(1000f)
        landscapeRoot.addChild2(firEffectLayer)
        val stump = SeasonalLandscapePart("stump", 50f)
        stump.winterEnabled = true
        stump.setParallaxDistance(1000f)
        landscapeRoot.addChild2(stump)
        val hillLeft = SeasonalLandscapePart("hillLeft", 400f)
        hillLeft.winterEnabled = true
        hillLeft.setParallaxDistance(1200f)
        landscapeRoot.addChild2(hillLeft)
        val haystack1 = SeasonalLandscapePart("haystack1", 300f)
        landscapeRoot.addChild2(haystack1)
        haystack1.setParallaxDistance(1200f)
        val haystack2 = SeasonalLandscapePart("haystack2", 300f)
        landscapeRoot.addChild2(haystack2)
        haystack2.setParallaxDistance(1200f)
        val fence = SeasonalLandscapePart("fence", 250f)
        landscapeRoot.addChild2(fence)
        fence.setParallaxDistance(1200f)
        // The sheep get 1500, farther than the fence and barn around them at 1200.
        val sheepLayer = SheepLayer()
        landscapeRoot.addChild2(sheepLayer)
        sheepLayer.setParallaxDistance(1500f)
        val barn = SeasonalLandscapePart("barn", 350f)
        landscapeRoot.addChild2(barn)
        barn.setParallaxDistance(1200f)
        // The flag of the shown place's country, on a pole beside the barn.
        val flag = LocationFlagView("flag", 350f)
        flag.x = 300f
        flag.y = 520f
        flag.vectorY2 = 60f
        flag.setParallaxDistance(1200f)
        landscapeRoot.addChild2(flag)
        val windMill = WindMillItem("windMill", 350f)
        landscapeRoot.addChild2(windMill)
        windMill.setParallaxDistance(1200f)
        val bridge = SeasonalLandscapePart("bridge", 1500f)
        bridge.winterEnabled = true
        landscapeRoot.addChild2(bridge)
        bridge.setParallaxDistance(1200f)
        val bridgeShadow = SeasonalLandscapePart("bridgeShadow", 1500f)
        bridgeShadow.setAlphaOverride(0.5f)
        bridgeShadow.winterEnabled = true
        landscapeRoot.addChild2(bridgeShadow)
        bridgeShadow.setParallaxDistance(1200f)
        val riverPart = RiverPart()
        landscapeRoot.addChild2(riverPart)
        riverPart.setParallaxDistance(1200f)
        val riverBushRight = SeasonalLandscapePart("riverBushRight", 300f)
        riverBushRight.winterEnabled = true
        riverBushRight.setParallaxDistance(1200f)
        landscapeRoot.addChild2(riverBushRight)
        val riverBushLeft = SeasonalLandscapePart("riverBushLeft", 1000f)
        riverBushLeft.winterEnabled = true
        riverBushLeft.setParallaxDistance(1200f)
        landscapeRoot.addChild2(riverBushLeft)
        // The birds are tied to the hillLeft part by name and shifted 500 along x; no parallax
        // distance is set for them.
        val birds = BirdFlock(400f, "birds", "hillLeft")
        landscapeRoot.addChild2(birds)
        birds.setOffsetX(500f)
        val villageHill = SeasonalLandscapePart("villageHill", 1500f)
        villageHill.winterEnabled = true
        villageHill.setParallaxDistance(1500f)
        landscapeRoot.addChild2(villageHill)
        val village = VillageItem("village")
        village.setParallaxDistance(1500f)
        landscapeRoot.addChild2(village)
        val woodland = SeasonalLandscapePart("woodland", 2000f)
        woodland.winterEnabled = true
        woodland.setParallaxDistance(1500f)
        landscapeRoot.addChild2(woodland)
        val hillRight = SeasonalLandscapePart("hillRight", 1000f)
        hillRight.winterEnabled = true
        hillRight.setParallaxDistance(1200f)
        landscapeRoot.addChild2(hillRight)
        val hillRightFrontForest = SeasonalLandscapePart("hillRightFrontForest", 1000f)
        hillRightFrontForest.winterEnabled = true
        hillRightFrontForest.setParallaxDistance(1200f)
        landscapeRoot.addChild2(hillRightFrontForest)
        val hillRightBackForest = SeasonalLandscapePart("hillRightBackForest", 1800f)
        hillRightBackForest.winterEnabled = true
        hillRightBackForest.setParallaxDistance(1200f)
        landscapeRoot.addChild2(hillRightBackForest)
        val firRow: LandscapePart = FirRow()
        firRow.setParallaxDistance(1200f)
        landscapeRoot.addChild2(firRow)
        val snowman = SnowmanItem("snowman")
        snowman.x = 380f
        snowman.y = 510f
        snowman.setParallaxDistance(1000f)
        landscapeRoot.addChild2(snowman)
        // The floating item is bounded to x -40..380 and y 350..1100, and no parallax distance is
        // set for it.
        val floatingItem = FloatingItem()
        floatingItem.range = 1000f
        floatingItem.speed = 0.1f
        floatingItem.xBounds = Bounds(-40f, 380f)
        floatingItem.yBounds = Bounds(350f, 1100f)
        landscapeRoot.addChild2(floatingItem)
        // The balloons are tied to the hillRight part by name.
        val balloonLayer = BalloonLayer("balloons", "hillRight")
        // The positioner converts its meter draws with this same view, and the layer's base offset
        // is 450 m in pixels, for example 900 at 2 px/m.
        balloonLayer.positioner = BalloonPositioner(balloonLayer, landscapeView)
        balloonLayer.setPositionOffset(landscapeView.pixelsPerMeter * 450f)
        balloonLayer.setParallaxDistance(1500f)
        landscapeRoot.addChild2(balloonLayer)
        val mountains: LandscapePart = MountainRow()
        landscapeRoot.addChild2(mountains)
        mountains.setParallaxDistance(2000f)
        // This local named CloudItem shadows the class name for the rest of the method.
        val CloudItem = CloudItem(-50f)
        CloudItem.setParallaxDistance(1000f)
        CloudItem.startX = 312f
        CloudItem.startY = 508f
        CloudItem.speed = 0.1f
        CloudItem.scale = 1f
        landscapeRoot.addChild2(CloudItem)
        // The egg hunt layer exists only when the model is enabled, so its windmill lookup runs
        // only then.
        if (context.eggHuntModel.isEnabled) {
            val eggHuntLayer = EggHuntLayer()
            landscapeRoot.addChild2(eggHuntLayer)
        }
        // Sound is built last and needs the wind model; it starts in the current play state.
        soundController = ValleySoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    companion object {
    }
}
