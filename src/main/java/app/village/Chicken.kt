/*
 * A village arena actor preset for chickens: init fixes its name, skeleton slot, walk pose, a
 * tenth scale, no interaction and its movement speeds, and each variant change tints the circle
 * slot with the arena backdrop color.
 */
package app.village

import app.arena.ArenaActor
import app.arena.BaseArena
import village.VillageLandscape

class Chicken(arena: BaseArena) : ArenaActor(arena) {
    private val village = landscapeView.landscape as VillageLandscape
    var flagged = false

    init {
        name = "chicken"
        prefix = "chicken"
        label = "chicken"
        slotNames = arrayOf("chicken.skel")
        poseAnimation = "walk"
        flipMode = 1
        scale = .1f
        isInteractive = false
        idleSpeed = 1f
        walkSpeed = 40f
        runSpeed = 300f
        stride = 1f
        diagonalViewSpeed = 1f
        lateralStride = 1f
    }

    override fun onVariantChange() {
        val color = arena.backdropColor
        spine.setSlotColor4("circle", color)
    }

    companion object

}
