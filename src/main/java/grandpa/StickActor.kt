/*
 * Spine actor for the stick skeleton, posed with its "animation" animation and added to the arena
 * container as soon as loading completes.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class StickActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "stick"

        prefix = "grandpa"
        atlasName = "grandpa"
        slotNames = arrayOf("stick.skel")
        poseAnimation = "animation"
        scale = 0.78124994f
    }

    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    companion object
}
