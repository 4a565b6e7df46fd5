package grandpa

import app.arena.ArenaActor
import app.arena.BaseArena

class SnowAngelsActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "snow_angels"

        setSpineDir("grandpa")
        setSpineAtlas("grandpa")

        setSkeletonFiles( arrayOf("snow_angels.skel"))
        setDefaultAnimation("idle")
        // Same scale as the stick and water actors in this folder.
        scale = 0.78124994f
        interactive = false
        zOrderUpdateEnabled = true
    }


    /**
     * Attached to the arena container only after its spine files finish loading.
     */
    override fun onLoaded() {
        arena.container.addChild(this)
    }

    companion object
}
