/*
 * Moves a landing plane through three phases kept as a string: "flyIn" flies level toward the
 * runway, "landing" descends with vy until groundY, and "taxi" rolls along the runway until past
 * its far end, then finishes. The runway bounds and groundY come from the setters and should be
 * set before motion starts. startLanding, run from PlaneScript.onStart, backs the plane off and
 * creates a looping silent sound. Every frame of updateMotion, the phase logic sets that sound's
 * volume and its pan from the plane's screen position.
 */
package runaway

import time.Clock
import debug.DebugFlags
import util.Interpolator
import sound.SoundEffect
import time.Timer
import kotlin.math.PI
import kotlin.math.abs

class LandingPlaneScript(plane: PlanePart) : PlaneScript(plane) {
    private var phase = "flyIn"
    private var screechSound: SoundEffect? = null
    /**
     * Set by startLanding to the distance covered at |vx| in 4000 ms. It scales the fly-in volume
     * ramp.
     */
    private var landingDistance = 0f
    private var runwayStart = 0f
    private var runwayEnd = 100f
    /**
     * This is read once at construction, so the pan keeps using this width.
     */
    private var stageWidth = plane.requireView().getVisibleWidth()
    private var groundY = 0f
    /**
     * Stays NaN until the first taxi frame, which records the touchdown x there.
     */
    private var lastX = Float.NaN

    fun setRunwayStart(value: Float) {
        runwayStart = value
    }

    fun setRunwayEnd(value: Float) {
        runwayEnd = value
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    /**
     * A one-shot sound played through the sound manager, separate from screechSound. Nothing plays
     * when soundManager is null.
     */
    private fun playTireScreech() {
        val sound = plane.planesPart.soundManager
        sound?.play("airport/tire_screech", 1.0f, 0f, 0)
    }

    override fun releaseSound() {
        screechSound?.dispose()
        screechSound = null
    }

    /**
     * Resetting lastTime on show stops the hidden interval from being applied as one large dt in
     * the next step.
     */
    override fun onVisibilityChanged(z: Boolean) {
        super.onVisibilityChanged(z)
        if (z) {
            lastTime = Clock.now()
        }
        screechSound?.setPlay(z)
    }

    /**
     * Moves the plane through the fly-in, landing and taxi phases,
     * tilting it and panning the landing sound along the way.
     */
    override fun updateMotion(e: Timer) {
        val pixelsPerMeter = plane.pixelsPerMeter
        val time = Clock.now()
        val t: Float = DebugFlags.timeSpeed
        // dt is the elapsed ms divided by timeSpeed. For example, 32 ms elapsed at timeSpeed 2
        // gives dt = 16.
        val dt = (time - lastTime) / t
        lastTime = time
        // vx is per second and dt is in ms, hence the division by 1000.
        val dx = actor.vx * dt / 1000
        actor.worldX += dx
        var rotation = 0f
        var volume = 1f
        when (phase) {
            "flyIn" -> {
                // d is the distance left to the near runway end in the direction of travel. Within
                // landingDistance, volume rises from 0 to 1: with landingDistance 400 and d 100,
                // volume is 0.75. Once d < 0 the plane is past the threshold and the phase becomes
                // landing.
                val d = if (actor.vx > 0) (runwayStart - actor.worldX) else (actor.worldX - runwayEnd)
                if (d < landingDistance) {
                    volume = (1 - d / landingDistance)
                }
                if (d < 0) {
                    phase = "landing"
                }
                rotation = 0f
            }
            "landing" -> {
                val dy = (actor.vy * dt) / 1000
                actor.worldY = actor.worldY + dy
                // Height above ground is mapped from the range 0..400 m onto 2..10 degrees of
                // tilt.
                rotation = Interpolator.map((groundY - actor.worldY), 0f, 400 * pixelsPerMeter, 2f, 10f)
                // While vy is below 20 m/s the plane is held level.
                if (actor.vy < 20 * pixelsPerMeter) {
                    rotation = 0f
                }
                // Only a plane whose vy is positive can touch down. worldY is clamped to groundY
                // so it never ends below the runway, and the screech plays once on the switch to
                // taxi.
                if ((actor.vy > 0) && (actor.worldY >= groundY)) {
                    actor.worldY = groundY
                    phase = "taxi"
                    playTireScreech()
                }
            }
            "taxi" -> {
                // d is measured to the far runway end. Volume fades over the last 200 m: d = 50 m
                // gives 0.25. Past the end, finish stops the script and this frame does nothing
                // more.
                val d = if (actor.vx > 0) (runwayEnd - actor.worldX) else (actor.worldX - runwayStart)
                val maxDistance = 200 * pixelsPerMeter
                if (d < maxDistance) {
                    volume = d / maxDistance
                }
                if (d < 0) {
                    finish()
                    return
                }
                // Tilt starts at 2 degrees at touchdown and eases to 0 over 200 m of rollout from
                // lastX.
                if (lastX.isNaN()) {
                    lastX = actor.worldX
                    rotation = 2f
                } else {
                    rotation = Interpolator.map(abs(actor.worldX - lastX), 0f, maxDistance, 2.0f, 0.0f)
                }
                // vx is multiplied by 0.991 each frame while the speed exceeds 150 m/s, so braking
                // stops at that speed.
                if (abs(actor.vx) > 150 * pixelsPerMeter) {
                    actor.vx *= 0.991f
                }
            }
        }
        // The direction comes from this frame's dx, and rightward motion negates the angle, which
        // is then converted from degrees to radians. When dx is 0, the plane counts as not
        // flipped.
        val isFlip = dx > 0
        actor.setRotation(((if ((!isFlip)) rotation else -rotation) * PI / 180.0).toFloat())
        // The pan maps screen x onto -1..1: x = 0 gives -1, stageWidth/2 gives 0 and stageWidth
        // gives 1.
        screechSound?.let { s ->
            s.setPan(2 * (actor.getScreenX() / stageWidth) - 1)
            s.setVolume(volume * 1.0f)
        }
    }

    override fun startLanding() {
        lastTime = Clock.now()
        // For example, vx = 300 px/s gives 1200 px. The plane is moved back by that amount,
        // against its direction of travel.
        landingDistance = (abs(actor.vx) * 4000) / 1000
        actor.worldX += (if (actor.vx > 0) { -landingDistance } else landingDistance)
        val s = plane.settings
        // The loop starts at volume 0 and follows the script's play state. The fly-in ramp raises
        // its volume later.
        val screechSound = SoundEffect.create(s, "airport/landing_full")
        this.screechSound = screechSound
        screechSound.setVolume(0.0f)
        screechSound.setPlay(isPlay())
        screechSound.setLoop(true)
    }

    companion object {
    }
}
