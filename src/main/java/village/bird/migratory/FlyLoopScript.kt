package village.bird.migratory

import app.command.FlyCommand
import app.ids.Random
import app.labels.LabelsArrayHelper
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays the looping flight animation on track 1 on top of the base command, and stops it together
 * with the base loop.
 */
class FlyLoopScript(fadeInTime2: Float) : FlyCommand(fadeInTime2) {

    private lateinit var flyLoopTrack : SpineTrackEntry

    override fun start() {
        super.start()
        val bird = spineActor.spinePlayer

        // checkNotNull turns a missing track into an immediate failure here rather than a later
        // one in stopLoopTrack.
        flyLoopTrack = checkNotNull(bird.playAnimation(1, AnimationParams(animationName = "loop",
                loop = true, startTime = 0f, speedFactor = spineActor.speedScale)))
    }

    override fun getDefaultAnimationName(): String {
        return Random.pick(trackNames)
    }

    override fun stopLoopTrack() {
        super.stopLoopTrack()
        flyLoopTrack.stop()
    }

    companion object {
        private val trackNames = LabelsArrayHelper.createSet("track_", 6, 1)
    }
}
