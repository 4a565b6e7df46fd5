package actor.command

import app.command.Command

/** Switches the actor to the gait [gaitName] at once and loops that gait's default animation. */
class WalkScript(private val gaitName: String) : Command() {
    override fun start() {
        val actor = script.arenaActor
        actor.gaitName = gaitName
        actor.setAnimation("$gaitName/default", loop = true)
        finish()
    }
}
