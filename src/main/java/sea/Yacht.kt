/*
 * Moves one yacht sprite across the sea channel chosen by index, at a speed set by the parent's
 * wind force. doAttachSprite builds the VesselActor and starts listening to stage time. placeYacht
 * sets depth, speed, tint and start position and creates the BoundedMoveScript that those ticks
 * drive. onDetach removes the listener and cancels the script.
 */
package sea

import app.ids.Random
import app.landscape2.LandscapePart
import scene.UpdateDelta
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.Sprite
import script.Script

class Yacht(private val index: Int): LandscapePart() {
    lateinit var boat: VesselActor
        private set
    private var floatScript: BoundedMoveScript? = null
    /**
     * placeYacht must run before the first tick, since floatScript!! throws while it is null.
     */
    private val timeListener = rs.core.event.EventListener<Any?> {
        floatScript!!.setTime(stage.time)
    }

    private fun onFloatFinish(script: Script) {
        val floatScript = floatScript!!
        if (floatScript.isFinished()) return
        val parent = parent<YachtsPart>()
        parent.releaseSprite(this)
    }

    private fun updateBoat() {
        updateBoatSpeed()
        updateSnow()
    }

    private fun updateSnow() {
        applyColor(requireSprite(), boat.worldZ, "snow")
    }

    private fun updateBoatSpeed() {
        val ppm = pixelsPerMeter
        val parent = parent<YachtsPart>()
        // The sign of windForce sets the sailing direction, which placeYacht then uses to pick the
        // start edge.
        boat.setVelocityX(parent.windForce * ppm)
    }

    fun placeYacht(reflect: Boolean = false) {
        val ppm = pixelsPerMeter
        val sc = Sea.steepConfigs[index]
        val z = Random.range(sc.minZ, sc.maxZ)
        val boat = boat
        boat.setWorldZ(z)
        boat.reflectZ()
        updateBoatSpeed()
        updateSnow()
        // The ppm factor applies to the whole result. No half-width offset is added, so the yacht
        // starts exactly on the bound edge.
        val screenX = when {
            reflect -> (Random.range(sc.startX, sc.endX))
            boat.vx > 0 -> sc.startX
            else -> sc.endX
        } * ppm
        boat.setScreenX(screenX)
        boat.setWorldY(Sea.seaY * ppm)
        val script = BoundedMoveScript(boat)
        floatScript = script
        script.apply {
            originX = sc.startX * ppm
            boundWidth = sc.endX * ppm
            floatFinishListener = this@Yacht::onFloatFinish
            setActive(isPlaying())
            start()
        }
    }

    override fun doAttachSprite() {
        val parent = requireParent()
        val yachtsPart = parent as YachtsPart
        val channel = yachtsPart.seaActor.channels[index]
        val yaht = findSprite("Yaht") as Sprite
        boat = VesselActor(yaht).apply {
            channel.addChild(this)
            val ppm = pixelsPerMeter
            // The scale works out to 2 * ppm, for example 3 at 1.5 pixels per metre.
            val scale = 4f * ppm / 2
            setScale(scale)
            scroller = ActorProjector(yachtsPart.seaActor.scroller)
            defaultSprite = this
            setSprite(this)
        }
        stage.time.add(timeListener)
    }

    override fun onDetach() {
        stage.time.remove(timeListener)
        floatScript?.cancel()
        floatScript = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A boat change or a full update refreshes both speed and snow tint, while a snow-only
        // change refreshes just the tint.
        if (delta.fullUpdate || delta.boatChanged) {
            updateBoat()
        }
        else if (delta.snowChanged) {
            updateSnow()
        }
    }

    override fun onSetVisible(value: Boolean) {
        floatScript?.setActive(value)
    }
}
