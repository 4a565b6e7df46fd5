package app.command

/**
 * Waits until another command has finished (or was cancelled), then finishes.
 */
class WaitForCommand(private val target: Command) : Command() {
    private val targetFinished: (Any?) -> Unit = { finish() }

    override fun start() {
        if (target.isFinished()) {
            finish()
            return
        }
        target.onFinish.addOnce(targetFinished)
    }

    override fun cancel() {
        target.onFinish.remove(targetFinished)
        super.cancel()
    }
}
