/*
 * Invokes the callback with the attached script when started and finishes at once, so advance
 * moves straight on.
 */
package app.command

import app.arena.ScriptArenaActor

class CallbackCommand(private val callback: (ScriptArenaActor) -> Unit) : Command() {
    private val nameValue: String
    override fun start() {
        callback(script)
        finish()
    }

    override val name: String
        get() = nameValue

    init {
        nameValue = "callback"
    }
}
