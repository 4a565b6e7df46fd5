package actor.command

import animal.Animal
import app.command.Command

/** Brackets an animal's walk: with [hold] true the animal may not turn until a holder with false runs. */
class ChangeGaitCommandHolder(private val hold: Boolean) : Command() {
    override fun start() {
        (script.arenaActor as Animal).setCanTurn(!hold)
        finish()
    }
}
