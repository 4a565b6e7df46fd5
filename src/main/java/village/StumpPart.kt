/*
 * Places a Spine actor, skinned with getLocaleId's value, at the ground position of arena actor
 * node 35. onInit builds the actor, the preload task loads it, and attach and detach add it to and
 * remove it from the part's container.
 */
package village

import app.arena.ArenaActor
import app.landscape2.LandscapePart
import rs.core.task.RsTask

class StumpPart : LandscapePart() {

    companion object

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    val seasonName: String
        get() = getLocaleId()

    lateinit var actor: ArenaActor

    override fun onAttach() {
        actor.skin = seasonName
        // The node's first value gives x and its second gives z; y is fixed at 0.
        val p = arena.getActorSettings().getNode(35).position
        actor.worldX = p.values[0]
        actor.worldY = 0f
        actor.worldZ = p.values[1]
        actor.isVisible = true
        // Bounds are measured again on every attach.
        actor.bounds.copyFrom(actor.measureBounds())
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
            name = "stump"
            prefix = "grandpa"
            atlasName = "grandpa"
            slotNames = arrayOf("wood_log.skel")
            poseAnimation = "animation"
            scale = 0.78124994F
        }
    }

}
