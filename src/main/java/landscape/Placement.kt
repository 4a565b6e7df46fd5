package landscape

import app.arena.ArenaTarget
import script.DoScriptResult

/** Where a scene takes its actor first: a node of the walk graph and a facing; the scene plays on arrival. */
abstract class Placement : ArenaTarget() {
    fun setSpot(node: Int) = setNodeId(node)

    fun setFacing(direction: Int) = setDirection2(direction)

    /** An actor that stays put for the scene is taken to the spot exactly. */
    fun setMovable(movable: Boolean) = setPinned(!movable)

    /** The scene played on arrival. */
    abstract fun script(): DoScriptResult

    override fun createRenderer(): DoScriptResult? = script()
}
