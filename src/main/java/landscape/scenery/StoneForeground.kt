/*
 * Builds the seasonal foreground layers when the part is constructed. Two snow-enabled foreground
 * images get parallax distances of 200 and 260 meters. Eight stone parts each get a parallax
 * distance of 200 or 260 meters and a snow amount from stoneScales.
 */
package landscape.scenery

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalImageUpdater
import app.season.landscape.SeasonalLandscapePart

class StoneForeground : LandscapePart() {
    init {
        val leftForeground = SeasonalImageUpdater("leftForeground_mc", 10f, 400f)
        leftForeground.setParallaxDistance(200f)
        addChild2(leftForeground)
        leftForeground.snowEnabled = true


        val rightForeground = SeasonalImageUpdater("rightForeground_mc", 10f, 400f)
        rightForeground.setParallaxDistance(260f)
        rightForeground.snowEnabled = true
        this.addChild2(rightForeground)


        addStone(1, 200f)
        addStone(2, 260f)
        addStone(3, 200f)
        addStone(4, 200f)
        addStone(5, 260f)
        addStone(6, 260f)
        addStone(7, 260f)
        addStone(8, 260f)
    }

    private fun addStone(i: Int, parallaxMeters: Float) {
        // Stone i reads entry i − 1, so stone 1 gets 10 and stone 5 gets 30. Any i outside 1..9
        // throws ArrayIndexOutOfBoundsException.
        val snowAmount = stoneScales[i - 1]
        val name = "stone" + i + "_mc"
        val stone = SeasonalLandscapePart(name, snowAmount)
        stone.setParallaxDistance(parallaxMeters)
        addChild2(stone)
    }

    companion object {

        /**
         * Indexed by stone number minus one.
         */
        private val stoneScales = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
    }

}
