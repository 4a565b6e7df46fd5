package app.arena

import app.command.Command

/**
 * Brings the creature into the scene, the counterpart of ExitCommand: shows it, then finishes.
 */
class EnterCommand : Command() {
    override val name: String
        get() = "enter"

    override fun start() {
        script.arenaActor.isVisible = true
        finish()
    }
}
