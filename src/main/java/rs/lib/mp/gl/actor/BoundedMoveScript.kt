/*
 * Moves an actor along x at its velocity each tick and, once it would pass a bound, snaps it there
 * and finishes. onStart must run before ticking to set the bounds, and an optional audio layer
 * follows the actor's position in pan and volume.
 */
package rs.lib.mp.gl.actor

import script.Script
import sound.AudioHandle

open class BoundedMoveScript(actor: Actor) : Actor2dScript(actor) {
    @JvmField
    var maxX = Float.NaN
    @JvmField
    var originX = 0f
    protected var minX = 0f
        private set
    protected var maxX_ = 0f
        private set
    @JvmField
    var parallaxLayer: AudioHandle? = null
    @JvmField
    var fadeDistance = 0f
    @JvmField
    var boundWidth = 100f
    protected override fun onDispose() {
        parallaxLayer?.dispose()
        parallaxLayer?.setPlaying(false)
        parallaxLayer = null
    }

    protected override fun setPlaybackState(paused: Boolean) {
        super.setPlaybackState(paused)
        parallaxLayer?.setPlaying(!paused)
    }

    protected override fun onStart() {
        val projector = actor.projector
        minX = originX
        maxX_ = boundWidth
        if (projector != null) {
            minX = projector.toScreenX(minX, actor.worldZ)
            maxX_ = projector.toScreenX(maxX_, actor.worldZ)
        }
        // Widens the bounds by half the actor's width on each side, so a 20-wide actor may stop 10
        // past either edge.
        minX -= actor.width / 2
        maxX_ += actor.width / 2
        parallaxLayer?.play()
        parallaxLayer?.setPlaying(isPlay)
    }

    private fun updateLayers() {
        // Volume fades near both edges: with fadeDistance 50 and originX 0, x 25 gives 0.5, and
        // with boundWidth 220, x 200 gives 20/50 = 0.4.
        var alpha = actor.x - originX
        if (alpha > fadeDistance) {
            alpha = boundWidth - actor.x
        }
        if (alpha < fadeDistance) {
            alpha /= fadeDistance
        } else {
            alpha = 1f
        }
        var w = 0f
        if (!maxX.isNaN()) {
            // Maps 0..maxX onto pan -1..1, so a quarter of maxX pans to -0.5; pan stays 0 while
            // maxX is NaN.
            w = actor.x / maxX * 2 - 1
        }
        alpha *= alphaScale
        parallaxLayer?.setPan(w)
        parallaxLayer?.setVolume(alpha)
    }

    override fun doTick(dt: Long) {
        // dt is in milliseconds, so dt 16 and vx 50 move 0.8 units. Hitting either bound calls
        // floatFinishListener before finish.
        val s = dt * actor.vx / 1000
        val x = actor.worldX + s
        if (s > 0) {
            if (x > maxX_) {
                actor.worldX = maxX_
                floatFinishListener?.invoke(this)
                finish()
                return
            }
        } else {
            if (x < minX) {
                actor.worldX = minX
                floatFinishListener?.invoke(this)
                finish()
                return
            }
        }
        actor.worldX = x
        if (parallaxLayer != null) {
            updateLayers()
        }
    }

    @JvmField
    var alphaScale = 1f

    /** Called when the actor reaches the far bound, before the script finishes. */
    @JvmField
    var floatFinishListener: ((Script) -> Unit)? = null

    fun setActive(value: Boolean) = setPlay(value)

    /** Moves the actor on by the frame that [ticker] has just ticked. */
    fun setTime(ticker: time.Ticker) = tick(ticker.deltaMs)
}
