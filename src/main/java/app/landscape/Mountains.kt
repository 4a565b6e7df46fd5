/*
 * Builds five seasonal mountain parts, named mountain1_mc to mountain5_mc. Each uses the same
 * value as both its distance and its parallax distance, from 1000 for the first to 10000 for the
 * fifth.
 */
package app.landscape

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalLandscapePart

class Mountains(): LandscapePart("mountains_mc") {

    init {
        for ((i, distance) in distances.withIndex()) {
            val name = "mountain${i + 1}_mc"
            val child = SeasonalLandscapePart(name, distance)
            child.setParallaxDistance(distance)
            add(child)
        }
    }

    companion object {
        private val distances = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }

}
