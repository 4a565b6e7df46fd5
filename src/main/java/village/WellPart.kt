/*
 * Places a Spine actor, skinned with getLocaleId's value, at the position of arena actor node 33.
 * onInit must build the actor before the preload task loads it, and attach and detach add it to
 * and remove it from the part's container.
 */
package village

import app.arena.ArenaActor
import app.landscape2.LandscapePart
import rs.core.task.RsTask

class WellPart : LandscapePart() {

    companion object

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    val seasonName: String
        get() = getLocaleId()

    lateinit var actor: ArenaActor

    override fun onAttach() {
        actor.skin = seasonName
        val p = arena.getActorSettings().getNode(33).position
        actor.worldX = p.values[0]
        actor.worldY = 0f
        // The node's second value plus 2 becomes z, while x comes straight from the first value.
        actor.worldZ = p.values[1] + 2
        actor.isVisible = true
        getContainer().addChild(actor)
    }

    override fun createPreloadTask(): RsTask? {
        return actor.loadAsync()
    }

    override fun onDetach() {
        getContainer().removeChild(actor)
    }

    override fun onDispose() {
        actor.spine.dispose()
    }

    override fun onInit() {
        actor = ArenaActor(arena).apply {
            name = "well"
            prefix = "grandpa"
            atlasName = "grandpa"
            slotNames = arrayOf("well.skel")
            poseAnimation = "animation"
            scale = 0.78124994F
            bounds.copyFrom(measureBounds())
        }
    }
}
