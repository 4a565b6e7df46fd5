/*
 * Builds cat armatures mirrored horizontally and tints their slots from a shared five-entry
 * palette. A color pair is first chosen into bodyColor and stripeColor, either by index or at
 * random. createArmature then applies it to the Profile, SitUp and SitDown armatures it builds, so
 * a new choice only reaches armatures built afterwards.
 */
package app.cat2

import app.slot.Armature
import app.slot.ArmatureFactory
import creature.ArmatureBody
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CatBody
    (
    cat: Cat,
    armatureFactory: ArmatureFactory,
) : ArmatureBody(cat, armatureFactory) {
    override fun createArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        val root = armature.root
        // Negating scaleX mirrors every armature this body builds, whatever its name.
        root.scaleX = root.scaleX * -1.0f

        // Profile colors its named part slots, and SitUp and SitDown color their body and stripe
        // slots; other armatures keep their own colors.
        when (name) {
            "Profile" -> applyProfileColors(armature)
            "SitUp", "SitDown" -> applyStripeColors(armature)
        }

        return armature
    }

    // ci indexes the palette, 0 to 4, in the order of the companion's index fields; any other
    // value throws ArrayIndexOutOfBoundsException.
    fun selectColor(ci: Int) {
        val c = palette[ci]
        bodyColor = c.primary
        stripeColor = c.secondary
    }

    fun applyCurrentColor() {
        val c = RandomSource.pick(palette)
        bodyColor = c.primary
        stripeColor = c.secondary
    }

    private fun applyProfileColors(a: Armature) {
        applyColor(a, "Head")
        applyColor(a, "Body")
        applyColor(a, "Tail")
        applyColor(a, "L11")
        applyColor(a, "L12")
        applyColor(a, "L13")
        applyColor(a, "L14")
        applyColor(a, "L21")
        applyColor(a, "L22")
        applyColor(a, "L23")
        applyColor(a, "L24")
        applyColor(a, "L31")
        applyColor(a, "L32")
        applyColor(a, "L33")
        applyColor(a, "L41")
        applyColor(a, "L42")
        applyColor(a, "L43")
    }

    private fun applyColor(
        a: Armature,
        slotName: String,
    ) {
        // When the slot shows a container, a child named body takes the body color in its place,
        // and a child named stripe is shown only when stripeColor is not -1. Without a body child
        // the container itself is tinted.
        var obj = a.getSlot(slotName).displayObject as DisplayObject

        if (obj is DisplayObjectContainer) {
            val container = obj
            container.getChildByNameOrNull("body")?.let {
                obj = it
            }
            container.getChildByNameOrNull("stripe")?.let {
                it.isVisible = stripeColor != -1
                if (it.isVisible) it.color = stripeColor
            }
        }
        obj.color = bodyColor
    }

    private fun applyStripeColors(a: Armature) {
        val obj = a.getSlot("body").displayObject as DisplayObject
        val stripeSlot = a.getSlot("stripe")
        val stripe = stripeSlot.displayObject as DisplayObject
        obj.color = bodyColor

        // Here the stripe slot itself is hidden for -1, not a child, so its display keeps whatever
        // color it already had.
        stripeSlot.visible = stripeColor != -1
        if (stripeSlot.visible) stripe.color = stripeColor
    }

    private var bodyColor: Int = 0
    private var stripeColor: Int = 0

    companion object {
        /**
         * Post-increment in declaration order gives the index fields 0 to 4, matching the order of
         * the palette entries.
         */
        private var colorCounter = 0

        private val profileColorIndex = colorCounter++

        @JvmField
        val greyColorIndex = colorCounter++

        private val lightGreyColorIndex = colorCounter++

        private val whiteColorIndex = colorCounter++

        @JvmField
        val blackColorIndex = colorCounter++

        private val paletteLazy =
            lazy {
                ArrayList<CatColor>().apply {
                    add(
                        CatColor(
                            0xD59A56,
                            0xC9772D,
                        ),
                    )
                    add(
                        CatColor(
                            0x8A8A8A,
                            0x707070,
                        ),
                    )
                    add(
                        CatColor(
                            0xDDDDDD,
                            0xAAAAAA,
                        ),
                    )
                    // Single-color entries get secondary -1, so cats drawn with them show no
                    // stripe.
                    add(CatColor(0xEEEEEE))
                    add(CatColor(0x303030))
                }.toTypedArray()
            }

        private val palette: Array<CatColor>
            get() = paletteLazy.value
    }
}
