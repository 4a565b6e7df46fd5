/*
 * Places the view of egg 6 from the egg-hunt model into the "secondLine" child on attach, scaled
 * to the part's pixels per meter and set at 310 meters.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import egghunt.EggView

class EggHuntLandscape : LandscapePart() {

    override fun onAttach() {
        val model = context.getEggHuntModel()
        val pixelsPerMeter = pixelsPerMeter

        val parent = container.getChildByName("secondLine") as DisplayObjectContainer
        val egg = model.getEgg(6)

        val eggView = EggView(egg, requiredPart)
        eggView.place(parent, 975.5f, 396f)
        eggView.setScale(pixelsPerMeter * 0.65f)
        eggView.setDistanceMeters(310f)
        // Index 0 puts the egg behind every other child of "secondLine".
        parent.addChildAt(eggView, 0)
    }

    override fun onDetach() {
    }
}
