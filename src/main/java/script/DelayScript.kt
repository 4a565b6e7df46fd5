/*
 * Adds each tick's delta until the total reaches delayMs.
 */
package script

/** Finishes after [delayMs] milliseconds of ticks. */
class DelayScript(private val delayMs: Long) : Script() {
    private var elapsed = 0L

    override fun onStart() {
        // Reset on every start, so a restarted delay waits its full time again.
        elapsed = 0L
        if (delayMs <= 0L) finish()
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= delayMs) finish()
    }
}
