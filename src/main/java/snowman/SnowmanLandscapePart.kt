/*
 * Places a snowman actor at a fixed offset from the village house when the part attaches. The
 * snowman is shown only in winter, and only when it was built recently or is forced. Its assets
 * are preloaded only when recently built or in debug or test mode. The actor is created in onInit,
 * which must come before every other callback because the field is lateinit.
 */
package snowman

import debug.DebugFlags
import geometry.Point2
import app.landscape2.LandscapePart
import rs.core.task.RsTask
import village.VillageArena
import village.VillageLandscape

class SnowmanLandscapePart : LandscapePart() {
    val villageArena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    lateinit var actor: Snowman

    val snowman: Snowman
        get() = actor
    val season: String
        get() {
            // A missing season id becomes empty, which never equals winter.
            return landscape.context.seasonId ?: ""
        }

    override fun onInit() {
        actor = Snowman(villageArena)
    }

    override fun onAttach() {
        val actor: Snowman = actor
        val house = villageArena.house.house
        val pos = house.worldPositionXZ + Point2(90f, -80f)
        actor.worldX = pos.values[0]
        actor.worldY = 0f
        actor.worldZ = pos.values[1]
        getContainer().addChild(actor)
        actor.isVisible = (actor.isBuiltRecently() || VillageArena.isSnowmanForced) && season == "winter"
    }

    override fun createPreloadTask(): RsTask? {
        if (actor.isBuiltRecently() || DebugFlags.isDebug || DebugFlags.isTestMode) return actor.loadAsync()
        return null
    }

    override fun onDetach() {
        getContainer().removeChild(actor)
    }

    override fun onDispose() {
        actor.spine.dispose()
    }

    companion object
}
