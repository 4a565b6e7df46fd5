/*
 * Defines an insect actor of one of three types. The type is held in an observable delegate whose
 * callback sets scale to 0.04 for fireflies and 0.09 otherwise. Fireflies also get light-slot
 * animations on each color transform update, and getTypeName turns the type into a skin name.
 */
package app.landscape.insects

import app.ids.RandomPicker
import app.arena.ArenaActor
import time.units.DelegateFactory

class Butterfly(part: InsectLandscape, type: Type): ArenaActor(part.village) {
    enum class Type { BUTTERFLY, MOTH, FIREFLY }

    private val typeDelegate = DelegateFactory.observable(type) { type -> scale = if (type == Type.FIREFLY) 0.04f else 0.09f }

    val type: Type by typeDelegate

    companion object {
        /**
         * Each skin name is paired with a number, from 1 for the first entry down to 0.05 for the
         * last.
         */
        private val colorPalette = RandomPicker(arrayOf(
            1f to "kapustniza",
            0.3f to "krapivniza",
            0.2f to "white",
            0.2f to "yellow",
            0.1f to "blue",
            0.05f to "morfa"
        ))

        private val lightAnimations = arrayOf("light_1", "light_2")
    }

    init {
        name = "butterfly"
        autodispose = true
        isInteractive = false
        prefix = "butterfly"
        label = prefix
        slotNames = arrayOf("butterfly.skel")
        scale = 0.09f
        poseAnimation = "fly_loop"
        defaultSkinName = "white"
        skin = "white"
        // This overrides the 0.09 set above, so a firefly starts at 0.04 even before the
        // delegate's callback ever runs.
        scale = if (type == Type.FIREFLY) 0.04f else 0.09f
    }

    override fun updateColorTransform2() {
        super.updateColorTransform2()
        // Only fireflies take the light animations, on top of the base color transform.
        if (type == Type.FIREFLY) applyLightSlots(lightAnimations)
    }

    override fun onLoaded() {
        isVisible = true
    }

    /**
     * For BUTTERFLY each call picks again from the palette, so two calls can return different
     * names.
     */
    fun getTypeName(): String {
        return when (type) {
            Type.BUTTERFLY -> colorPalette.pick()
            Type.FIREFLY -> "firefly"
            Type.MOTH ->    "moth"
        }
    }

}
