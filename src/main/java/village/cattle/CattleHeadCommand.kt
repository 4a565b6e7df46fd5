package village.cattle

import app.command.Command
import app.command.WaitForCommand

class CattleHeadCommand(private val headCommand: Command) : Command() {
    override val name: String
        get() = "head_command"

    /**
     * Valid only once the command is attached to a script whose actor is a Cattle.
     */
    val cattle: Cattle
        get() = (getScript().getActor() as Cattle)

    override fun execute() {
        super.execute()
        cattle.head.runCommand(headCommand)
        val script = cattle.head.getCommandScript()
        // A head script still running from before is completed so headCommand takes effect now.
        if (script != null && script.isRunning()) {
            script.complete()
        }
        // The owning script waits until headCommand is done before going on.
        getScript().runCommand(WaitForCommand(headCommand))
        finish()
    }
}
