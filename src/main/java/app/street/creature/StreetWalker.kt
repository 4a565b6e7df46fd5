/*
 * Walk script that sends a street creature past the left or right edge of the street. With no side
 * set, doStart uses the right side when direction is 2 and the left otherwise. It targets half the
 * creature's width beyond that edge.
 */
package app.street.creature

import creature.CreatureWalkScript
import street.Street

class StreetWalker(creature: StreetCreature, private val street: Street): CreatureWalkScript(creature) {
    private var side = 0
    var exitEnabled = true

    override fun doFinish() {
        super.doFinish()
        creature.setWalking(false)
        // Walking stops in every case, but exited is reported only for an uncancelled walk that
        // had a side and exit enabled.
        if (!isCancelled && side != 0 && exitEnabled) {
            creature.exited()
        }
    }

    fun setSide(value: Int) {
        side = value
    }

    override fun doStart() {
        creature.setWalking(true)
        if (side == 0) {
            side = if (creature.direction == 2) 2 else 1
        }
        // Walk out past the street edge on the chosen side
        when (side) {
            1 -> setTargetX(street.leftX - creature.width / 2f)
            2 -> setTargetX(street.rightX + creature.width / 2f)
        }
        super.doStart()
    }
}
