package actions

import app.command.Command

/** Shows [attachment] in the actor's slot [slot] (an empty name empties it), then ends. */
open class SlotCommand(private val slot: String, private val attachment: String) : Command() {
    override fun start() {
        getSpineActor().spine.setAttachment(slot, attachment)
        finish()
    }
}
