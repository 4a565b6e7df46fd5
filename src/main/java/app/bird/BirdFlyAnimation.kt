/*
 * Builds a fly command for one bird, passing it a value drawn from the bird's scale range. It also
 * builds a weighted picker over the bird's fly frame names, which supplies the default animation
 * name. On start, the track jumps to a random frame.
 */
package app.bird

import time.units.AnimationNames
import app.command.FlyCommand
import app.ids.RandomPicker
import kotlin.random.Random

class BirdFlyAnimation(bird: Bird) :
    FlyCommand(bird.scaleRange.random()) {
    private val frameNames: Array<String>
    private val frames: RandomPicker<String>

    init {
        this.frameNames = AnimationNames.buildNames("fly/fly_", bird.flightFrames, 1)

        // the first frame is weighted three times as much as the others
        val framesWithWeight: MutableList<Pair<Float, String>> = ArrayList()
        var i = 0
        for (s in this.frameNames) {
            framesWithWeight.add(
                Pair(
                    if (i == 0) 3f else 1f,
                    s
                )
            )

            i++
        }

        this.frames = RandomPicker(framesWithWeight.toTypedArray())
    }

    override fun getDefaultAnimationName(): String = this.frames.pick()

    override fun start() {
        super.start()
        updateFrame()
    }

    private fun updateFrame() {
        // nextInt(n) returns 0..n-1, so any frame can be the first one shown; a track with zero
        // frames would throw.
        this.getTrack().setFrame(Random.nextInt(this.getTrack().frameCount))
    }
}
