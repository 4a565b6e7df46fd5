/*
 * Plays the human's home-in clip from targetWalk on track 0 and drives the village door from the
 * clip's events. On event type 5, "door_open" sets the pseudo Z and opens the door, and
 * "door_close" closes it. Types 3 and 4 end the command. finish removes the human from its owner
 * and resets the pseudo Z to NaN.
 */
package app.village.human

import app.command.Command
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageArena
import village.VillageDoor

class NewHomeInCommand : Command() {
    private val animName = "newHomeIn"
    val human: VillageHuman get() = (owner.humanModel as VillageHuman)
    val humanState: VillageArena get() = human.arena3
    val humanHelper: VillageDoor get() = humanState.sceneNodes

    override val labelP: String
        get() = animName

    override fun start() {
        // With no targetWalk set, this throws IllegalStateException before anything plays.
        val w = human.targetWalk ?: error("Required value was null.")
        val sheName = w.getHomeIn()
        val trackEntry = human.playAnimation(0, sheName, false)
        trackEntry.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
            if (type == 3 || type == 4) {
                // Both end types 3 and 4 can reach here, so the isFinished check lets finish run
                // only once.
                if (!isFinished()) {
                    // The door's idle is reset only if it has not already finished.
                    if (!humanHelper.isIdleFinished()) humanHelper.resetIdle()
                    finish()
                }
            } else if (type == 5) {
                if (eventName == "door_open") {
                    human.setPseudoZ(1219f)
                    humanHelper.playOpenAnimation()
                } else if (eventName == "door_close") {
                    humanHelper.playCloseAnimation()
                }
            }
        }
    }

    override fun finish() {
        owner.removeHuman()
        human.setPseudoZ(Float.NaN)
        super.finish()
    }

    companion object
}
