package script

import time.Timer
import util.SystemTime

/**
 * A script that runs on its own frame timer: once started, and while it says it is ready, [update]
 * runs every frame (60 a second) with the timer, whose deltaMs is the frame's length.
 */
abstract class ScriptBase : Script() {
    /** When the script started, ms. */
    var startTime = 0L
        private set

    /** Ticks every frame while the script runs. */
    val frameTicker = Timer(1000L / 60)

    private var ready = false

    /** The day (days since 1970) the script last switched to. */
    var switchDay = 0L
        private set

    private val frameListener: (Any?) -> Unit = { if (ready && isRunning) update(frameTicker) }

    fun isReady(): Boolean = ready

    fun setReady(value: Boolean) {
        ready = value
    }

    fun setSwitchDay(day: Long) {
        switchDay = day
    }

    /** Runs every frame once the script is ready. */
    open fun update(e: Timer) {}

    /** Takes down the pointing finger the script may show; called when it ends. */
    open fun hideFinger() {}

    /** Ends the script's last phase: the script finishes. */
    fun completePhase() = finish()

    override fun onStart() {
        startTime = SystemTime.millis()
        frameTicker.onTick.add(frameListener)
        frameTicker.start()
    }

    override fun doFinish() {
        frameTicker.stop()
        frameTicker.onTick.remove(frameListener)
        if (ready) hideFinger()
    }
}
