package anim

import app.command.Command
import landscape.spine.AnimationParams

/** Plays one pass of a loop clip on [track] at [timeScale]; ends when the pass completes. */
class LoopAnimationCommand(private val animation: String) : Command() {
    var track = 0
    var timeScale = 1f

    override fun start() {
        script.tracker.playAnimation(track, AnimationParams(animation, timeScale = timeScale))
    }

    override fun update(dt: Float) {
        val entry = script.arenaActor.trackAt(track)
        if (entry == null || entry.isComplete) finish()
    }
}
