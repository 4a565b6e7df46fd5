package actor.command

import app.command.Command
import yo.nativeland.village.VillageArena

class WaitDoorCommand: Command() {
    private val myName = "waitDoor"

    override fun start() { }

    override fun update(dt: Float) {
        val model = getScriptActor().getActorModel() as VillageArena
        // The command finishes on the first update in which the scene nodes report open. It never
        // times out.
        if (model.getSceneNodes().isOpen()) finish()
    }

    override val name: String get() {
        return myName
    }
}
