package app.abduction

import app.arena.ArenaActor
import app.arena.EndAction
import app.arena.ScriptArenaActor

/**
 * The UFO's side of an abduction or release: it hovers [height] above [partner] in its fly loop for as long as the
 * partner stays in the activity [activityId].
 */
class AbductionScript(val partner: ArenaActor, val activityId: String, val height: Float) : ScriptArenaActor("ufo_abduction") {
    override fun onIdle() {
        if (!partner.isActivityActive(activityId)) {
            add(EndAction())
            return
        }
        addPlay(Ufo.flyAnimations[0])
    }
}
