/*
 * A fly command that plays a looping "loop" animation on track 1 at the script's speed scale
 * between start and finish, and draws its default animation at random from generated track names.
 */
package village.bird.migratory

import app.command.FlyCommand
import app.ids.Random
import time.units.AnimationNames
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineTrackEntry

class FlyLoopScript(fadeInTime2: Float) : FlyCommand(fadeInTime2) {

    private lateinit var flyLoopTrack : SpineTrackEntry

    override fun start() {
        super.start()
        val bird = script.tracker

        // checkNotNull throws if playAnimation gives null, so finish always has a track to stop.
        flyLoopTrack = checkNotNull(bird.playAnimation(1, AnimationParams(animationName = "loop",
                loop = true, isStrict = true, timeScale = script.speedScale)))
    }

    override fun getDefaultAnimationName(): String {
        return Random.pick(trackNames)
    }

    override fun finish() {
        super.finish()
        flyLoopTrack.stop()
    }

    companion object {
        private val trackNames = AnimationNames.buildNames("track_", 6, 1)
    }
}
