package app.arena

import app.command.Command

/**
 * Last command of a script: finishes the script. A terminal end action stays current and never
 * finishes itself, so nothing queued after it runs.
 */
open class EndAction : Command() {
    var isTerminal = false

    override fun start() {
        if (!isTerminal) finish()
        script.finish()
    }
}
