/*
 * Attaching places views for eggs 0 and 1 of the context's egg-hunt model onto ground_mc at fixed
 * coordinates, scaled to pixelsPerMeter; detaching does nothing.
 */
package parts

import egghunt.EggView
import kotlin.math.PI
import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : LandscapePart() {

    init {
        setParallaxDistance(1000.0f)
    }

    override fun onAttach() {
        // The cast throws if ground_mc is missing or is not a container.
        val ground = container.getChildByName("ground_mc") as DisplayObjectContainer

        val eggHuntModel = context2.eggHuntModel
        val scale = pixelsPerMeter
        val egg1 = eggHuntModel.getEgg(0)
        val egg1View = EggView(egg1, requiredPart)
        egg1View.place(ground, 478.4f, 663.65f)
        // Scale follows pixelsPerMeter, so at 2 pixels per meter the egg is drawn at 1.3.
        egg1View.setScale(0.65f * scale)
        egg1View.setRotation(PI.toFloat() / 2)
        egg1View.distanceMeters = 40f
        ground.addChild(egg1View)

        val egg2 = eggHuntModel.getEgg(1)
        val egg2View = EggView(egg2, requiredPart)
        egg2View.place(ground, 580f, 620f)
        egg2View.setScale(0.65f * scale)
        egg2View.setRotation(0f)
        egg2View.distanceMeters = 1000f
        ground.addChild(egg2View)
    }

    override fun onDetach() {
    }
}
