/*
 * Picks a random horizontal offset, in pixels, for each balloon the balloon layer places.
 */
package landscape.effects

import app.landscape2.LandscapeView
import balloon.BalloonLayer
import app.ids.Random
import random.RandomSource

class BalloonPositioner(balloons: BalloonLayer?, private val landscapeView: LandscapeView) :
    BalloonLayer.Positioner(balloons) {
    override fun nextOffset(): Float {
        var r = RandomSource.nextDouble()
        // About 40% of draws fall in 0–350 m and the rest in 650–1280 m, leaving a gap between the
        // two ranges.
        return if (r < 0.4) {
            Random.between(0f, 350f) * landscapeView.pixelsPerMeter
        } else {
            Random.between(650f, 1280f) * landscapeView.pixelsPerMeter
        }
    }
}
