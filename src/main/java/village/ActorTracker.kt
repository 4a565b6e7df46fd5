package village

import app.arena.ArenaActor

/**
 * Keeps one arena actor in view for the landscape's track requests, panning the landscape view to
 * the actor every frame, and takes shots by running the shot's script.
 */
class ActorTracker(private val arena: VillageArena) {
    var trackedActor: ArenaActor? = null
        private set
    private val tickListener: (Any?) -> Unit = { follow() }

    /** Follows the actor named trackId; an unknown name stops following. */
    fun setTrack(trackId: String) {
        clearTrack()
        val actor = arena.findActor(trackId) ?: return
        trackedActor = actor
        arena.context.engine.clock.onTick.add(tickListener)
    }

    fun clearTrack() {
        if (trackedActor == null) return
        trackedActor = null
        arena.context.engine.clock.onTick.remove(tickListener)
    }

    /** Runs the script named shotId, then calls back. */
    fun takeShot(shotId: String, callback: () -> Unit) {
        arena.runScript(shotId)
        callback()
    }

    private fun follow() {
        val actor = trackedActor ?: return
        val view = arena.landscape.landscapeView
        if (view.landscapeWidth <= 0) return
        view.setXPanRatio(actor.x / view.landscapeWidth)
    }
}
