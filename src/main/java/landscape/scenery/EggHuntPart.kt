/*
 * Places egg number 4 from the landscape's egg hunt model as a view inside the rightWaterStones_mc
 * container. It uses fixed coordinates, 0.95 of pixels per meter for scale and a 200-meter
 * distance. Detach does nothing, so the view stays in the container.
 */
package landscape.scenery

import app.landscape2.LandscapePart
import egghunt.EggView
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : LandscapePart() {

    override fun onAttach() {
        val model = getLandscapeContext().getEggHuntModel()
        val pixelsPerMeter = getPixelsPerMeter()
        // The cast throws if the child is missing or is not a container.
        val stones = container.getChildByName("rightWaterStones_mc") as DisplayObjectContainer
        val no = 4
        val egg = model.getEgg(no)
        val eggView = EggView(egg, requiredPart)
        val x = 482f
        val y = 865.95f
        eggView.placeIn(stones, x, y)
        eggView.setScale(pixelsPerMeter * 0.95f)
        eggView.setDistanceMeters(200f)
        stones.addChild(eggView)
    }

    override fun onDetach() {

    }
}
