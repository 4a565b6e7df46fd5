/*
 * Runs several commands at once in one queue slot, updating the unfinished ones until all are
 * done.
 */
package app.command

class ParallelCommand(vararg commands: Command) : Command() {
    private val commandsList: Array<out Command>
    private val nameValue: String
    override fun start() {
        for (c in commandsList) {
            c.attach(script)
            c.start()
        }
    }

    override fun update(f: Float) {
        var allFinished = true
        for (c in commandsList) {
            // allFinished is sampled before each update, so finish comes one frame after the last
            // child ends.
            allFinished = allFinished && c.isFinished()
            if (!c.isFinished()) {
                c.update(f)
            }
        }
        if (allFinished) {
            finish()
        }
    }

    override val name: String
        get() = nameValue

    init {
        this.commandsList = commands
        nameValue = "Parallel"
    }
}
