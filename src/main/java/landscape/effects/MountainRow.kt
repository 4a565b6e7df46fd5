/*
 * Adds four winter-enabled seasonal mountain parts with 1-based names, so index 0 gives mountain1
 * at 2500 and index 3 gives mountain4 at 12000.
 */
package landscape.effects

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalLandscapePart

class MountainRow : LandscapePart() {
    companion object {
        private val mountainHeights = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }

    init {
        for (i in mountainHeights.indices) {
            val part = SeasonalLandscapePart("mountain${i + 1}", mountainHeights[i].toFloat())
            part.winterEnabled = true
            addChild2(part)
        }
    }
}
