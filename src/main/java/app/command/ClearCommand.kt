package app.command

/**
 * Command that clears the actor's current pose back to its reset state, then finishes.
 */
class ClearCommand : Command() {
    override fun start() {
        script.resetActor()
        finish()
    }
}
