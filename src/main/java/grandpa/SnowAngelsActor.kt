/*
 * Non-interactive Spine actor for the snow_angels skeleton with z-order updates enabled, which
 * adds itself to the arena container once loaded.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class SnowAngelsActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "snow_angels"

        prefix = "grandpa"
        atlasName = "grandpa"

        slotNames = arrayOf("snow_angels.skel")
        poseAnimation = "idle"
        scale = 0.78124994f
        isInteractive = false
        isZOrderUpdateEnabled = true
    }


    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    companion object
}
