package app.abduction

import actor.command.GoneCommand
import app.arena.ScriptArenaActor

/**
 * The UFO leaves the village: one last fly loop, then it is gone.
 */
class LeaveScript : ScriptArenaActor("ufo_leave") {
    override fun beforeStart() {
        addPlay(Ufo.flyAnimations[0])
        add(GoneCommand())
    }
}
