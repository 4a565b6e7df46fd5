/*
 * Builds garland objects for six named sprites in three groups, each group with its own mode and
 * brightness. All of them are at distance 225 and are added as children when the part is
 * constructed, so they exist before any attach.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import garland.GarlandObject

class GarlandLandscape : LandscapePart() {

    companion object {
        private val lampNames = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames = arrayOf("GarlandTree4", "GarlandTree5")
    }

    /**
     * Lamps blink with a 2000 period in mode 1, with brightness between 0.3 and 0.5.
     */
    init {
        var i = 0
        val n = lampNames.size
        while (i < n) {
            val lamp = lampNames[i]
            val part = GarlandObject(lamp)
            part.setDistance(225f)
            part.period = 2000
            part.minBrightness = 0.3f
            part.maxBrightness = 0.5f
            part.setMode(1)
            addChild2(part)
            i++
        }

        // Houses use mode 4 with brightness between 0.2 and 0.5 and keep the default period.
        i = 0
        val n2 = houseNames.size
        while (i < n2) {
            val name = houseNames[i]
            val part = GarlandObject(name)
            part.setDistance(225f)
            part.setMode(4)
            part.minBrightness = 0.2f
            part.maxBrightness = 0.5f
            addChild2(part)
            i++
        }

        // Trees use mode 2 and keep the default brightness and period.
        i = 0
        val n3 = treeNames.size
        while (i < n3) {
            val treeName = treeNames[i]
            val part = GarlandObject(treeName)
            part.setDistance(225f)
            part.setMode(2)
            addChild2(part)
            i++
        }
    }
}
