/*
 * Spine actor for the water_pluh skeleton at the same scale as the stick, attached to the arena
 * container on load.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class WaterPluhActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "water_pluh"

        prefix = "grandpa"
        atlasName = "grandpa"
        slotNames = arrayOf("water_pluh.skel")
        poseAnimation = "animation"
        scale = 0.78124994f
    }


    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    companion object
}
