/*
 * Sails one motor vessel across the sea channel picked by index and sounds its horn at random
 * times. doAttachSprite wraps the named sprite in a VesselActor inside that channel. placeVessel
 * gives it depth, direction and start position and creates a BoundedMoveScript, which stage time
 * ticks then drive. A timer armed by scheduleHorn plays the horn and re-arms itself while the part
 * plays.
 */
package sea

import app.ids.Random
import app.landscape2.LandscapePart
import scene.UpdateDelta
import random.RandomSource
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script
import time.Timer

class MotorVessel(private val index: Int): LandscapePart() {
    private var vessel: VesselActor? = null
    private var floatScript: BoundedMoveScript? = null
    /**
     * Once any horn has played, including one triggered by name, the horn delay moves from the
     * first range of 0 to 2 minutes to the range of 2 to 5 minutes.
     */
    private var hornPlayed = false
    private val timer = Timer(1000, 1)

    override fun onAttach() {
        timer.add(timerListener)
        scheduleHorn()
        stage.time.add(timeListener)
    }

    override fun doAttachSprite() {
        val parent = requireParent<MotorVesselsPart>()
        val channel = parent.sea.channels[index]
        val container = requireSpriteByName("MotorVessel")
        // Renamed so that updateEffects can find the body container under the fixed name dob.
        container.setName("dob")
        vessel = VesselActor(container).apply {
            channel.addChild(this)
            setScale(2f)
            scroller = ActorProjector(parent.sea.scroller)
            defaultSprite = this
            setSprite(this)
        }

    }

    override fun onDetach() {
        stage.time.remove(timeListener)
        floatScript?.cancel()
        floatScript = null
        timer.remove(timerListener)
        timer.stop()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Effects depend only on snow, night and light, so partial updates that change none are
        // skipped.
        if (!delta.fullUpdate && !delta.snowChanged && !delta.light) return
        updateEffects()
    }

    override fun onSetVisible(value: Boolean) {
        floatScript?.setActive(value)
    }

    override fun matchesName(name: String): Boolean {
        when (name) {
            "seasideMotorVesselHorn" -> {
                playHorn()
                return true
            }
        }
        return false
    }

    /**
     * Tints the hull by the vessel's depth for snow. The light child is shown only at night and
     * tinted only while shown, and a missing light child is skipped. checkNotNull requires
     * doAttachSprite to have set the vessel first.
     */
    private fun updateEffects() {
        val vessel = checkNotNull(vessel)
        val container = getContainer()
        val body = container.getChildByName("dob") as DisplayObjectContainer
        applyColor(body.getChildByName("body"), vessel.worldZ, "snow")
        val light = container.getChildByNameOrNull("light")
        if (light != null) {
            val lightOn = context.weather.isNight()
            light.setVisible(lightOn)
            if (lightOn) applyColor(light, vessel.worldZ, "light")
        }
    }

    private fun scheduleHorn() {
        // The timer is stopped before anything else, so no horn stays pending while the part is
        // not playing. Example: after a horn, a draw of 150 s gives a delay of 150000 ms.
        val playing = isPlaying()
        timer.stop()
        if (!playing) return
        val time = Random.range(
            if (hornPlayed) 2.0f * 60f else 0f,
            if (hornPlayed) 5.0f * 60f else 2.0f  * 60f)
        val delay = (time * 1000).toLong()
        // now and then the horn sounds again almost at once
        val delay2 = when {
            RandomSource.getShared().nextFloat() < 0.02f -> 1000L
            else -> delay.toLong()
        }
        timer.setDelay(delay2)
        timer.start()
    }

    /**
     * Gives a speed between 2 and 4 with an even chance of either sign, and placeVessel scales it
     * by pixels per metre.
     */
    private fun randomDirection(): Float {
        val d = Random.range(2.0f, 4.0f)
        return if (RandomSource.getShared().nextFloat() < 0.5f) -d else d
    }

    private fun playHorn() {
        hornPlayed = true
        val w = requiredPart.screenWidth()
        // Pan runs from -1 at the left screen edge to 1 at the right edge. For example, screenX
        // 300 on a 600 px screen gives 300/600*2-1 = 0, centred.
        val f = checkNotNull(vessel).screenX.toFloat()/w * 2.0f - 1.0f
        val parent = parent<MotorVesselsPart>()
        parent.soundPool.play("core/motor_vessel_horn-01", vol=1.0f, pan = f, 0)
    }

    private fun onFloatFinish(script: Script) {
        val floatScript = checkNotNull(floatScript)
        if (floatScript.isFinished()) return
        val parent = parent<MotorVesselsPart>()
        parent.stopVessel(this)
    }

    fun placeVessel(reflect: Boolean = false) {
        val ppm = pixelsPerMeter
        val sc = Sea.steepConfigs[index]
        val z = Random.range(sc.minZ, sc.maxZ)
        val vessel = checkNotNull(vessel)
        vessel.setWorldZ(z)
        vessel.reflectZ()
        vessel.setVelocityX(randomDirection() * ppm)
        updateEffects()
        // Without reflect, the vessel starts half its width beyond the bound edge it moves away
        // from. Example: startX 100, ppm 2, width 60, moving right gives 100*2-30 = 170.
        val screenX = when {
            reflect -> Random.range(sc.startX, sc.endX)  * ppm
            vessel.vx > 0 -> sc.startX * ppm - vessel.width/2
            else -> sc.endX * ppm + vessel.width/2
        }
        vessel.setScreenX(screenX)
        vessel.setWorldY(Sea.seaY * ppm)
        val script = BoundedMoveScript(vessel)
        floatScript = script
        script.apply {
            originX = sc.startX * ppm
            boundWidth = sc.endX * ppm
            floatFinishListener = this@MotorVessel::onFloatFinish
            setActive(isPlaying())
            start()
        }
        vessel.setVisible(true)
    }

    private val timerListener = rs.core.event.EventListener<Any?> {
        playHorn()
        scheduleHorn()
    }

    /**
     * placeVessel must run before stage time ticks, since checkNotNull throws while floatScript is
     * null.
     */
    private val timeListener = rs.core.event.EventListener<Any?> {
        checkNotNull(floatScript).setTime(stage.time)
    }
}
