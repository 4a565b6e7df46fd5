/*
 * Checks each frame whether the village arena's scene nodes report open and finishes once they do;
 * start() does nothing.
 */
package actor.command

import app.command.Command
import village.VillageArena

class WaitDoorCommand: Command() {
    private val myName = "waitDoor"

    override fun start() { }

    override fun update(dt: Float) {
        val model = script.actorModel as VillageArena
        if (model.sceneNodes.isOpen()) finish()
    }

    override val name: String get() {
        return myName
    }
}
