package village

import animal.AnimalScript
import app.arena.ArenaTarget
import script.Script

/** Target for leaving the stage: no fixed spot; its renderer walks the animal off screen. */
class ExitTarget : ArenaTarget() {
    init {
        setUseZ(true)
    }

    override fun createRenderer(): Script {
        return AnimalScript.ExitOffscreenScript()
    }
}
