/*
 * Builds ten winter-enabled seasonal fir parts named by index, each with its own height; for
 * example, index 0 gives fir0 at 1200.
 */
package landscape.effects

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalLandscapePart

class FirRow : LandscapePart() {
    companion object {
        private val fireHeights = doubleArrayOf(1200.0, 1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }

    init {
        for (i in fireHeights.indices) {
            val part = SeasonalLandscapePart("fir$i", fireHeights[i].toFloat())
            part.winterEnabled = true
            addChild2(part)
        }
    }
}
