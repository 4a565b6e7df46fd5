package app.village.house

import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand

/** Takes the actor that reached a kennel or bench spot in: plays its "in" clip and hides it. */
class InScript : ScriptArenaActor("in") {
    override fun onStart() {
        super.onStart()
        add(NamedAnimationCommand("in"))
        addCallback { arenaActor.isVisible = false }
    }
}
