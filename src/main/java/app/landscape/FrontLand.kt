/*
 * Front land layer at distance 250. Its seasonal ground image has parallax distance 250, while the
 * seasonal agava part, built with 10, has parallax distance 200.
 */
package app.landscape

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalImageUpdater
import app.season.landscape.SeasonalLandscapePart

class FrontLand: LandscapePart("frontLand_mc") {
    init {
        setDistance(250f)
        val ground = SeasonalImageUpdater("ground_mc", 10f, 250f)
        ground.setParallaxDistance(250f)
        add(ground)
        val agava = SeasonalLandscapePart("agava_mc", 10f)
        agava.setParallaxDistance(200f)
        add(agava)
    }

    override fun onAttach() {
    }

    companion object {
    }
}
