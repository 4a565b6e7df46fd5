package village

import app.arena.ArenaActor
import app.landscape2.LandscapePart
import rs.core.task.RsTask

class StumpPart : LandscapePart() {

    companion object

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    val seasonName: String
        get() = landscape.context.model.seasonModel.currentSeasonId()

    lateinit var actor: ArenaActor

    override fun onAttach() {
        actor.setSeason(seasonName)
        // Spot 35 is the stump location; its second coordinate is the depth, so it becomes world
        // Z.
        val p = arena.locations.getSpot(35).point
        actor.setWorldX(p.coords[0])
        actor.setWorldY(0f)
        actor.setWorldZ(p.coords[1])
        actor.setVisible(true)
        // Bounds are measured here, after attach, unlike WellPart which measures at init.
        actor.bounds.copyFrom(actor.measureBounds())
        requireContainer().addChild(actor)
    }

    /**
     * actor is created in onInit, so this must run after onInit.
     */
    override fun createPreloadTask(): RsTask {
        return actor.loadAsync()
    }

    override fun onDetach() {
        requireContainer().removeChild(actor)
    }

    /**
     * Frees the spine data; the actor must not be reused after this.
     */
    override fun onDispose() {
        actor.getSpine().dispose()
    }

    override fun onInit() {
        actor = ArenaActor(arena).apply {
            name = "stump"
            setSpineFileName("grandpa")
            setAtlasName("grandpa")
            slotNames = arrayOf("wood_log.skel")
            poseAnimation = "animation"
            scale = 0.78124994F
        }
    }

}
