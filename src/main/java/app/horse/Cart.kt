/*
 * Builds the cart or, when sleigh is true, the sleigh actor with a matching skeleton; once loaded
 * it joins the village container, measures its bounds, tints its shadow and loops "default".
 */
package app.horse

import app.arena.ArenaActor
import village.VillageArena

class Cart(private val villageArena: VillageArena, val sleigh:Boolean):ArenaActor(villageArena) {

    init {
        name = if (sleigh) "sleigh" else "cart"
        prefix = "horse"
        label = checkNotNull(name)
        // The skeleton file is the name plus ".skel": "cart.skel" or "sleigh.skel".
        slotNames = arrayOf(name+".skel")
        poseAnimation = "default"
        scale = 0.124999985f
    }

    override fun onLoaded() {
        villageArena.getContainer().addChild(this)
        bounds.copyFrom(measureBounds())
        visible = true
        spine.setSlotColor4("shadow",lightModel.shadowColor)
        setAnimation("default", true)
    }

    companion object {
    }
}
