/*
 * On attach, places egg 2 of the egg hunt model into the front land ground container. Landscape
 * adds this part only when the egg hunt is enabled.
 */
package app.landscape

import app.landscape2.LandscapePart
import egghunt.EggView
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class EggHunt: LandscapePart() {
    override fun onAttach() {
        val eggHuntModel = getLandscapeContext().getEggHuntModel()
        val pe = getPixelsPerMeter()
        // The path must resolve to a DisplayObjectContainer, or the cast throws.
        val frontLandMc = DisplayUtil.findByPath(getContainer(), "frontLand_mc/ground_mc") as DisplayObjectContainer
        val model = eggHuntModel.getEgg(2)
        val eggView = EggView(model, getRenderer())
        eggView.placeIn(frontLandMc, 663.7f, 451.34998f)
        // The scale is multiplied by pixels per meter, so the egg's size follows the view density.
        eggView.setScale(0.65f * pe)
        eggView.setRotation(0f)
        eggView.setDistanceMeters(200f)
        // Index 0 puts the egg beneath the ground container's other children.
        frontLandMc.addChildAt(eggView, 0)
    }

    override fun onDetach() {
        // nothing to do
    }
}
