/*
 * A car actor with a beacon light, moved across the visible width by a BoundedMoveScript. When the
 * run it currently holds finishes, the car asks its CarsPart parent to dispose it. doAttachSprite
 * builds the actor and the beacon and registers the ticker listener. Each tick then advances the
 * actor, the script and the beacon's animation in that order. Ground colour on the car and a
 * sky-tinted beacon colour are refreshed on light updates.
 */
package runaway

import rs.lib.mp.pixi.colorTransform
import color.multiply
import color.setColor
import app.landscape2.LandscapePart
import light.BeaconLight
import id.LandscapeContext
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.Sprite
import script.Script

class RunawayCarPart : LandscapePart() {
    lateinit var actor: Actor
        private set
    private var script: Script? = null
    private lateinit var beaconLight: BeaconLight

    private fun onRunFinish(d: Script) {
        // A newer run is still going, keep the car
        if (script?.isRunning == true) return
        // A run replaced by startRun is no longer the current script, keep the car
        if (d !== script) return
        // The parent is cast, so it must be a CarsPart, and finishCar disposes this car.
        val parent = parent as CarsPart
        parent.finishCar(this)
    }

    fun startRun() {
        // The field is cleared before the old script is cancelled. If cancelling fires the finish
        // callback, d !== script then keeps the car.
        script?.let { s ->
            this.script = null
            s.cancel()
        }
        val script = BoundedMoveScript(actor)
        // The run is bounded from x = 0 across the full visible width.
        script.originX = 0f
        script.boundWidth = requireView().getVisibleWidth()
        this.script = script
        script.setPlay(isPlay())
        // The callback is set before start, so a run that finishes at once still reports.
        script.onFinishCallback = this::onRunFinish
        script.start()
    }

    private fun updateBeacon() {
        applyGroundColor(actor.content, 200.0f)
        val f2 = beaconLight.colorTransform
        f2.setColor(16758836)
        val sky = requireStage2().requestColorTransform()
        // The beacon's fixed colour is multiplied by the sky transform for distance 100 and
        // "light".
        LandscapeContext.findColorTransform(context, sky, 100.0f, "light")
        f2.multiply(sky)
        beaconLight.updateColor()
    }

    override fun doAttachSprite() {
        // Without the sprite this returns before actor and beaconLight exist, and no tick listener
        // is added.
        val st = findSprite("RunawayCar") ?: return
        val actor = Actor(st)
        this.actor = actor
        sprite = actor
        defaultSprite = actor

        // checkNotNull throws if the car has no parent when its sprite attaches.
        checkNotNull(parent).container.addChild(actor)
        val lampImage = requireSpriteByName("BeaconLight_Lamp") as Sprite
        val rayImage = requireSpriteByName("BeaconLight_Ray") as Sprite
        rayImage.setMode(2)
        val beaconLight = BeaconLight(lampImage, rayImage)
        actor.addChild(beaconLight)
        beaconLight.setName("beaconLight_mc")
        beaconLight.pixelsPerMeter = this.pixelsPerMeter
        beaconLight.timeSpan = 106.66667f
        beaconLight.radius = 10f
        this.beaconLight = beaconLight
        // The beacon is placed 0.7 * 20 = 14 m above the actor's origin, converted to pixels.
        val s = 0.7f * 20
        beaconLight.setY(-this.pixelsPerMeter * s)
        beaconLight.scaleX = 0.93333334f
        beaconLight.scaleY = 0.93333334f
        updateBeacon()
        // The listener is added here but removed in onDetach.
        context.engine.ticker.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.ticker.onTick.remove(tickListener)
        script?.cancel()
        // The guard is needed because doAttachSprite can return before beaconLight is assigned.
        if (::beaconLight.isInitialized) beaconLight.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.light) return
        updateBeacon()
    }

    override fun onSetVisible(z: Boolean) {
        script?.setPlay(z)
    }

    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = context.engine.ticker.delta
            actor.tick(dt)
            script?.tick(dt)
            beaconLight.tick(dt)
        }
    }

    companion object {
    }
}
