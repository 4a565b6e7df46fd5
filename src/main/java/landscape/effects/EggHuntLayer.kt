/*
 * When attached, hangs egg number 5 from the egg hunt model on the windmill container, sized by
 * the landscape's pixels-per-meter and set 200 m away.
 */
package landscape.effects

import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import egghunt.EggView

class EggHuntLayer : LandscapePart() {
    override fun onAttach() {
        val model = context2.eggHuntModel
        val pixelsPerMeter = pixelsPerMeter
        // The cast fails if the container has no child named windMill or it is of another type.
        val windMill = getContainer().getChildByName("windMill") as DisplayObjectContainer
        val egg = model.getEgg(5)
        val eggView = EggView(egg, requiredPart)
        eggView.attachTo(windMill, 440f, 463.5f)
        eggView.setScale(0.65f * pixelsPerMeter)
        eggView.setDistanceMeters(200f)
        windMill.addChild(eggView)
    }

    override fun onDetach() {
    }
}
