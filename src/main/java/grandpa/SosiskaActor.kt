/*
 * Spine actor for grandpa's sosiska skeleton, drawn at about 0.78 scale. Once loaded, it adds
 * itself to the arena's container.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class SosiskaActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "sosiska"
        prefix = "grandpa"
        label = "grandpa"
        slotNames = arrayOf("sosiska.skel")
        poseAnimation = "animation"
        scale = 0.78124994f
    }

    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    companion object {
    }
}
