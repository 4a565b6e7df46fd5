/*
 * Builds the sea landscape in doInit. It sets up the view's horizon and density, attaches a
 * seasonal root, and adds the mountains, front and back land, shore, sea, seagull flock, clouds,
 * balloons, a flying layer and, when enabled, the egg hunt. A SoundController is created last;
 * play changes are forwarded to it, and it is disposed before the base.
 */
package app.landscape

import app.landscape2.BaseLandscape
import app.landscape2.LandscapeView
import app.season.landscape.BirdFlock
import app.season.landscape.SeasonLandscapeRoot
import sea.Sea
import text.TextResolver
import cloud.CloudLayer
import balloon.BalloonLayer
import flying.FlyingLayer
import shore.ShoreLayer
import util.Bounds

class Landscape(): BaseLandscape() {
    /**
     * Holds the Sea layer assigned in doInit; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var props: Sea

    /**
     * Only exists after doInit, so onPlayChanged or doDispose before that would throw.
     */
    private lateinit var soundController: SoundController

    override fun onPlayChanged(value: Boolean) {
        soundController.setPlaying(value)
    }

    override fun doDispose() {
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {

        setTextResolver(TextResolver.DEFAULT)

        val lv = LandscapeView(this)
        lv.setHorizonSmoothing(1f)
        lv.setHorizonDistance(200f)
        lv.setDensity(1f)
        setLandscapeView(lv)

        val root = SeasonLandscapeRoot()
        root.attachTo(this, 2)

        // The root goes into the view's landscape holder before any layer is added to it.
        lv.landscapeHolder.add(root)
        root.add(Mountains())
        root.add(FrontLand())
        root.add(BackLand().apply {
            setParallaxDistance(300f)
        })

        val shoreLayer = ShoreLayer().apply {
            setParallaxDistance(500f)
        }
        root.add(shoreLayer)
        props = Sea()
        root.add(props)

        val flock = BirdFlock(300f, "birds", "sea_mc")
        flock.birdType = "seagull"
        root.add(flock)
        // The seagull flock is offset by 20 after it has been added to the root.
        flock.setOffsetX(20f)

        val cloudLayer = CloudLayer().apply {
            sizeBounds = Bounds(400f, 310f)
            moveBounds = Bounds(1000f, 2500f)
            speed = 1000f
            alpha = 0.2f
            color = 0xffffff
        }
        root.add(cloudLayer)

        val balloons = BalloonLayer("balloons", "backLand_mc").apply {
            // The balloon base Y is 415 meters converted to pixels with the view's pixels per
            // meter.
            setBaseY(lv.getPixelsPerMeter() * 415f)
        }
        root.add(balloons)

        val ufoLayer = FlyingLayer(200f).apply {
            startX = 677f
            startY = 503f
            speed = 0.1f
            alpha = 0.75f
        }
        root.add(ufoLayer)

        val eggHunt = context.getEggHuntModel()
        if (eggHunt.isEnabled()) {
            // Added after FrontLand, because EggHunt looks up frontLand_mc/ground_mc when it
            // attaches.
            root.add(EggHunt())
        }

        soundController = SoundController(context)
        // The play state is set before init, so the first applyState inside init already sees the
        // current play flag.
        soundController.setPlaying(isPlay())
        soundController.init()

    }

    companion object {
    }

}
