/*
 * Chooses which of two track sets the cow's tail animator plays, Cow.tailTracks or
 * Cow.fliesTracks. updateAnimation picks the set from isEligible and resets the command processor
 * only when the set changes. setAnimationOn switches sets only on a flag change, and queues a
 * transition track on channel 2 that starts at time zero.
 */
package app.cow

import app.command.NamedAnimationCommand
import rs.core.MpLogger
import village.cattle.ScriptCattleTail

class CowAnimator : ScriptCattleTail() {
    private var animationOn: Boolean = false

    fun setAnimationOn(on: Boolean) {
        // A repeated value does nothing; the flag is stored before the early return, so it changes
        // even when tracks are already tailTracks.
        if (this.animationOn != on) {
            this.animationOn = on
            if (on) {
                if (this.tracks === Cow.tailTracks) {
                    return
                }
                tracks = Cow.tailTracks
                val namedAnimationCommand = NamedAnimationCommand(2, Cow.fliesEndTrack)
                namedAnimationCommand.setStartTime(0.0f)
                add(namedAnimationCommand)
            } else if (this.tracks === Cow.tailTracks && this.isEligible) {
                tracks = Cow.fliesTracks
                val namedAnimationCommand2 = NamedAnimationCommand(2, Cow.fliesStartTrack)
                namedAnimationCommand2.setStartTime(0.0f)
                add(namedAnimationCommand2)
            }
        }
    }

    val isEligible: Boolean
        get() = this.cow.getTailRequested() && (this.cow.inHiddenView || MpLogger.rd)

    fun updateAnimation() {
        val list = if (this.isEligible) Cow.fliesTracks else Cow.tailTracks
        if (this.tracks !== list) {
            tracks = list
            this.commandProcessor.reset()
        }
    }

    val cow: Cow
        get() = cattle as Cow

    override fun onStart() {
        this.updateAnimation()
    }
}
