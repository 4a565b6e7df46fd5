/*
 * An armature body for Dog that mirrors every armature it creates and tints the body and twelve
 * leg slots of the "Profile" armature with colorIndex. The colour is picked by resolveColor, which
 * Dog.refreshBody calls; an armature tinted before that gets the unset value -1.
 */
package town.dog

import app.ids.Random
import app.slot.Armature
import app.slot.ArmatureFactory
import creature.ArmatureBody
import rs.lib.mp.pixi.DisplayObject

class DogBody(
    dog: Dog,
    armatureFactory: ArmatureFactory
): ArmatureBody(dog, armatureFactory) {
    /**
     * Stays -1 until resolveColor picks a colour, and once set it is never re-rolled.
     */
    @JvmField
    var colorIndex: Int = -1

    override fun createArmature(name: String): Armature {
        val armature = armatureFactory.create(name)
        // Negating scaleX flips the armature to face the other way without changing its size.
        armature.rootDisplay.scaleX *= -1
        if (name === "Profile") {
            tintBody(armature)
        }
        return armature
    }

    fun resolveColor() {
        if (colorIndex == -1) {
            colorIndex = Random.pick(colors).value
        }
    }

    private fun tintBody(armature: Armature) {
        tintPart(armature, "BodyAll")
        tintPart(armature, "L11")
        tintPart(armature, "L12")
        tintPart(armature, "L13")
        tintPart(armature, "L21")
        tintPart(armature, "L22")
        tintPart(armature, "L23")
        tintPart(armature, "L31")
        tintPart(armature, "L32")
        tintPart(armature, "L33")
        tintPart(armature, "L41")
        tintPart(armature, "L42")
        tintPart(armature, "L43")
    }

    private fun tintPart(armature: Armature, name: String) {
        // The slot must exist and hold a display object, or the non-null assertion below throws.
        val displayObject = armature.getSlot(name).displayObject as DisplayObject?
        displayObject!!.colorLight = colorIndex
    }

    companion object {
        private var nextId = 0
        private val firstIndex = nextId++
        private val secondIndex = nextId++

        private val colors: Array<DogColor> by lazy {
            val list = ArrayList<DogColor>()
            list.add(DogColor(0xEEEEEE))
            list.add(DogColor(0x303030))
            list.toTypedArray()
        }
    }
}
