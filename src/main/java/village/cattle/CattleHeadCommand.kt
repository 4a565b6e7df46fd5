/*
 * Hands a command to the cattle's head activity and finishes any running head sub-script. It then
 * makes its own script wait for that command, and finishes itself at once.
 */
package village.cattle

import app.command.Command
import app.command.WaitForCommand

class CattleHeadCommand(private val headCommand: Command) : Command() {
    override val name: String
        get() = "head_command"

    val cattle: Cattle
        get() = (script.arenaActor as Cattle)

    override fun start() {
        super.start()
        cattle.head.add(headCommand)
        val headScript = cattle.head.subScript
        if (headScript != null && headScript.isRunning) {
            headScript.finish()
        }
        script.add(WaitForCommand(headCommand))
        finish()
    }
}
