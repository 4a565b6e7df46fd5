/*
 * An arena target that marks a mouse hole, with snapping turned off. Its renderer script plays
 * "in" and then enters for ENTER, or plays "out" and then exits for EXIT.
 */
package village.mouse

import actor.command.ExitCommand
import animal.AnimalScript
import app.arena.ArenaTarget
import app.arena.EnterCommand
import script.Script

class MouseHole(
    val holeDirection: HoleDirection,
    startX: Float
) : ArenaTarget(startX) {
    init {
        setSnapEnabled(false)
    }

    enum class HoleDirection {
        ENTER, EXIT
    }

    override fun createRenderer(): Script {
        return object : AnimalScript("mouseHole") {
            override fun onStart() {
                addPlay(if (holeDirection == HoleDirection.ENTER) "in" else "out")
                add(if (holeDirection == HoleDirection.EXIT) ExitCommand() else EnterCommand())
            }
        }
    }

    companion object
}
