package app.command

/** Waits [delayMs] milliseconds, then finishes. */
class DelayAction(private val delayMs: Long) : Command() {
    private var elapsedMs = 0f

    override val name: String
        get() = "delay($delayMs ms)"

    override fun start() {
        elapsedMs = 0f
        if (delayMs <= 0L) finish()
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= delayMs) finish()
    }
}
