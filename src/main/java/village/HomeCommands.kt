package village

import app.village.human.ScriptHuman

/** The commands a village human's scene leaves and enters the house by. */
object HomeCommands {
    /** Brings the human out of the house: the scene's spawn, which shows him at the door. */
    fun Exit(): ScriptHuman.SpawnCommand = ScriptHuman.SpawnCommand()
}
