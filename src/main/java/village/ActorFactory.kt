/*
 * Builds hidden arena actors for Spine skeletons and loads them in the background. Each actor is
 * returned at once. Only when its load finishes does the caller's callback run and the actor join
 * the arena's container.
 */
package village

import app.arena.ArenaActor
import landscape.spine.SpineActor

class ActorFactory(private val arena: VillageArena) {
    companion object {
        private fun noopOnLoaded(actor: SpineActor) {
        }
    }

    /**
     * Uses the file name as the atlas name too; the default callback does nothing.
     */
    fun createActor(
        fileName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = ::noopOnLoaded
    ): SpineActor {
        return createActorWithAtlas(fileName, skeletonName, fileName, defAnimation, scale, onLoaded)
    }

    fun createActorWithAtlas(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        val actor = ArenaActor(arena)
        actor.isVisible = false
        actor.name = skeletonName
        actor.prefix = fileName
        actor.atlasName = atlasName
        actor.slotNames = arrayOf("${skeletonName}.skel")
        actor.poseAnimation = defAnimation
        actor.scale = scale
        // The arena may be disposed while loading, so the callback and the attach are skipped in
        // that case. The callback runs before the actor is added, so it sees the actor while it is
        // still outside the container.
        actor.loadAsync {
            if (!arena.disposed) {
                onLoaded(actor)
                arena.getContainer().addChild(actor)
            }
        }
        return actor
    }
}
