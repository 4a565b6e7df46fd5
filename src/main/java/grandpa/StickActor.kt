package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class StickActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "stick"

        setSpineDir("grandpa")
        setSpineAtlas("grandpa")
        setSkeletonFiles( arrayOf("stick.skel"))
        setDefaultAnimation("animation")
        // Shares 0.78124994 with the other grandpa prop actors.
        scale = 0.78124994f
    }

    /**
     * Added to the arena container once its spine data has loaded.
     */
    override fun onLoaded() {
        arena.container.addChild(this)
    }

    companion object
}
