/*
 * Removes a gift from the arena's fireflies and disposes it, plays the open-gift animation, then
 * queues an instant move and a 15-second delay before starting the script. UnwrapGiftInteraction
 * is the gift drop sequence whose resolver creates this script.
 */
package app.cow

import actor.command.CommandGo
import app.command.NamedAnimationCommand
import app.village.moroz.Gift

class CowGiftUnwrap constructor(private val gift: Gift) : CowBase("cow_unwrap_gift") {

    init {
        needsInit = false
    }

    override fun onStart() {
        villageArena.fireflies.removeGift(this.gift)
        this.gift.dispose()
        add(NamedAnimationCommand("gift/open_gift"))
        this.finishUnwrap()
    }

    private fun finishUnwrap() {
        val g = CommandGo()
        g.setInstantMove(true)
        add(g)
        addDelay(15000L)
        startScript()
    }

    override fun isBlocking(): Boolean {
        actor.isVisible = false
        return true
    }

    companion object {}

    override fun onExit() {
    }

    class UnwrapGiftInteraction(private val cow: Cow, gift: Gift) : Gift.GiftDropSequence(gift) {
        init {
            // Only gift index 3 is shifted: with direction sign 1 and projector scale 1, x drops
            // by 959.5.
            if (gift.index == 3) {
                this.x = this.x + gift.directionSign * -959.5f * cow.projectorScale
            }
            this.setCustomResolver {
                CowGiftUnwrap(gift)
            }
        }
    }
}
