package village

import app.arena.ArenaActor
import app.landscape2.LandscapePart
import rs.core.task.RsTask

class WellPart : LandscapePart() {

    companion object

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    val seasonName: String
        get() = landscape.context.model.seasonModel.currentSeasonId()

    lateinit var actor: ArenaActor

    override fun onAttach() {
        actor.setSeason(seasonName)
        // Spot 33 is the well location; Z is pushed back 2 units.
        val p = arena.locations.getSpot(33).point
        actor.setWorldX(p.coords[0])
        actor.setWorldY(0f)
        actor.setWorldZ(p.coords[1] + 2)
        actor.setVisible(true)
        requireContainer().addChild(actor)
    }

    override fun createPreloadTask(): RsTask {
        return actor.loadAsync()
    }

    override fun onDetach() {
        requireContainer().removeChild(actor)
    }

    /**
     * Frees spine data; the actor must not be reused after disposal.
     */
    override fun onDispose() {
        actor.getSpine().dispose()
    }

    override fun onInit() {
        actor = ArenaActor(arena).apply {
            name = "well"
            setSpineFileName("grandpa")
            setAtlasName("grandpa")
            slotNames = arrayOf("well.skel")
            poseAnimation = "animation"
            scale = 0.78124994F
            // Bounds are measured at init, before loading or attaching.
            bounds.copyFrom(measureBounds())
        }
    }
}
