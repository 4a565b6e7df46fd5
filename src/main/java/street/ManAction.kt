package street

import script.Script
import yo.nativeland.shared.town.man.Man

/**
 * A step of a man's way along the street (people.FeedTask runs them): he walks to [targetX] at the
 * pace of [task], then runs the action's script; a man already there resumes it ([onInterrupted]).
 */
abstract class ManAction {
    var task: NapTask? = null
    var targetX = 0f
    var targetZ = 0f

    abstract fun createScript(man: Man): Script

    open fun onInterrupted(man: Man) {}
}
