package app.abduction

import app.arena.ArenaActor
import app.arena.EndAction
import app.arena.ScriptArenaActor

/**
 * The UFO's side of an abduction or release: it hovers [height] above [partner] in its fly loop for as long as the
 * partner stays in the activity [activityId].
 */
class AbductionScript(val partner: ArenaActor, val activityId: String, val height: Float) : ScriptArenaActor("ufo_abduction") {
    /**
     * Over its partner, the UFO enters the activity it was sent to (it may already hold it: grandpa's wander takes the
     * UFO for his abduction first), which lets the partner's scenario start the pair.
     */
    override fun doStart() {
        if (arenaActor.goingActivity != activityId) return
        if (arenaActor.activity == activityId) arenaActor.goingActivity = null else arenaActor.enterGoingActivity()
    }

    override fun onIdle() {
        if (!partner.isActivityActive(activityId)) {
            add(EndAction())
            return
        }
        addPlay(Ufo.flyAnimations[0])
    }
}
