package runaway

import rs.lib.mp.gl.actor.Actor
import script.Script
import time.Timer

/**
 * Base for scripts that move a PlanePart's actor. The actor is read from the plane each time.
 */
abstract class PlaneScript(@JvmField var plane: PlanePart) : Script() {

    val actor: Actor
        get() = plane.actor

    /** Time of the last motion step, ms (time.Clock). */
    protected var lastTime = 0L
    private val frameTimer = Timer(16)
    private val frameListener: (Any?) -> Unit = { updateMotion(frameTimer) }

    @JvmName("isPlayFn")
    fun isPlay(): Boolean = isPlay

    /** Places the plane where its flight begins. */
    open fun startLanding() {}

    /** Moves the plane one step; called on every tick of the script's frame timer. */
    protected open fun updateMotion(e: Timer) {}

    open fun releaseSound() {}

    /** The plane is shown or hidden: its motion and sound follow. */
    open fun onVisibilityChanged(z: Boolean) {
        if (isRunning) frameTimer.setPaused(!z)
    }

    override fun onStart() {
        startLanding()
        frameTimer.onTick.add(frameListener)
        if (isPlay) frameTimer.start()
    }

    override fun setPlaybackState(paused: Boolean) {
        onVisibilityChanged(!paused)
    }

    override fun doFinish() {
        frameTimer.stop()
        frameTimer.onTick.remove(frameListener)
        releaseSound()
    }
}
