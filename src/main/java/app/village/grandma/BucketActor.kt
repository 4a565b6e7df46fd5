/*
 * Configures a bucket actor with the "grandma" prefix and an "empty" pose; once loaded, it adds
 * itself to the arena container.
 */
package app.village.grandma

import app.arena.ArenaActor
import app.arena.BaseArena

class BucketActor(arena: BaseArena) : ArenaActor(arena) {

    companion object {}

    init {
        name = "bucket"
        prefix = "grandma"
        label = "grandma"
        slotNames = arrayOf("bucket.skel")
        poseAnimation = "empty"
        scale = 1.0f
    }

    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }
}
