/*
 * Back land layer at distance 300. It holds a seasonal ground image updater built with 150 and
 * 300, and a seasonal trees part at 300.
 */
package app.landscape

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalImageUpdater
import app.season.landscape.SeasonalLandscapePart

class BackLand: LandscapePart("backLand_mc") {
    init {
        setDistance(300f)
        add(
            SeasonalImageUpdater("ground_mc", 150f, 300f)
        )
        add(SeasonalLandscapePart("trees_mc", 300f))
    }

    companion object {
    }
}
