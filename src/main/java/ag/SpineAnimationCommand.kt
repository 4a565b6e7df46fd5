package ag

import app.command.Command

/**
 * Plays [animName] looped while moving the actor along its facing at [speed] world units per millisecond. One loop
 * lasts [duration] ms; the command ends after [trackIndex] loops, or, when that is negative, once the actor passes
 * [startX].
 */
open class SpineAnimationCommand(val animName: String, val speed: Float) : Command() {
    var duration = 1000

    var trackIndex = -1

    var startX = Float.NaN

    private var loopTime = 0f

    private var loops = 0

    /** Called at the start of every loop. */
    open fun playFlapSound() {}

    override fun start() {
        loopTime = 0f
        loops = 0
        script.tracker.playNamed(0, animName, true)
        playFlapSound()
    }

    override fun update(dt: Float) {
        val actor = script.arenaActor
        val ms = dt * 1000f
        actor.worldX += speed * ms * actor.directionSign
        loopTime += ms
        if (loopTime >= duration) {
            loopTime -= duration
            loops++
            if (trackIndex >= 0 && loops >= trackIndex) {
                finish()
                return
            }
            playFlapSound()
        }
        if (trackIndex < 0 && !startX.isNaN() && (actor.worldX - startX) * actor.directionSign >= 0f) {
            finish()
        }
    }
}
