/*
 * Street creature drawn by a cat armature body; taps go to its CatBrowseScript, and each tick
 * advances the armature before the base update.
 */
package app.cat2

import app.street.creature.StreetCreature
import app.street.creature.StreetCreatureContext
import creature.Creature
import device.Device
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent
import util.Bounds

class Cat(context: StreetCreatureContext) : StreetCreature(context) {
    val body: CatBody
        get() = armatureBody as CatBody

    init {
        // The counter is shared across creatures and post-incremented, so each cat gets a distinct
        // suffix.
        name = "cat-" + Creature.counter++
        armatureBody = CatBody(this, context.armatureFactory.getFactory("cat"))
        spriteNames = arrayOf("cat-01")
    }

    /**
     * Picks a random palette entry into the body, and armatures built afterwards show it.
     */
    fun refreshPose() {
        body.applyCurrentColor()
    }

    override fun doAdded() {
        super.doAdded()
        setBounds(10 * Device.density, 10 * Device.density)
    }

    override fun doTap(e: PointerEvent) {
        drawSprite()

        // Any other script type is logged as severe, and the tap goes no further.
        val script =
            (script as? CatBrowseScript) ?: run {
                severe("Cat.onMouseDown() Not a browse script")
                return
            }
        script.onCatTapped()
    }

    override fun tick(dt: Long) {
        if (isDisposed) return
        if (armatureBody.isPlaying) armatureBody.advance(dt)
        super.tick(dt)
    }

    companion object {
        @JvmField
        val walkSpeedRange: Bounds = Bounds(0.02f, 0.12f)
    }
}
