/*
 * Spine actor for the water_splash skeleton, at about 0.3 times the stick's scale (0.234 against
 * 0.781), attached to the arena container once loaded.
 */
package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class WaterSplashActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "water_splash"

        prefix = "grandpa"
        atlasName = "grandpa"
        slotNames = arrayOf("water_splash.skel")
        poseAnimation = "animation"
        scale = 0.23437499f
    }


    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    companion object
}
