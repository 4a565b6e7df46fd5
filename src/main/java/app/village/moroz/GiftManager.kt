/*
 * Landscape part that holds the arena's gifts. It adds them to its container on attach, removes
 * them on detach, and disposes them on dispose or clearGifts. A fixed table maps the names
 * grandma, grandpa, dog, cat and cow to gift indices. A named actor can therefore only unwrap a
 * waiting gift whose index is its own.
 */
package app.village.moroz

import app.landscape2.LandscapePart
import app.arena.ArenaActor

class GiftManager : LandscapePart() {
    private val gifts = ArrayList<Gift>()

    override fun onAttach() {
        gifts.forEach {
            getContainer().addChild(it)
        }
    }

    override fun onDetach() {
        gifts.forEach {
            it.removeFromParent()
        }
    }

    override fun onDispose() {
        clearGifts()
    }

    fun addGift(gift: Gift) {
        gifts.add(gift)
    }

    fun clearGifts() {
        gifts.forEach { it.dispose() }
        gifts.clear()
    }

    fun findGiftForAnimal(animalName: String?): Gift? {
        // A null or unlisted name gives a null index, so nothing matches. The name "cow" matches
        // only a waiting gift with index 3.
        val animalIndex = animalName?.let { animalIndices[it] }
        // Only a waiting gift whose index belongs to this animal matches
        return gifts.find {
            return@find (it.isWaitingForUnwrap) && (animalIndex != null && it.index == animalIndex) && (it.index == 5 || it.index == 4 || it.index == 0 || it.index == 1 || it.index == 3)
        }
    }

    /**
     * Returns -1 for any actor name missing from the table.
     */
    fun getAnimalIndex(actor: ArenaActor): Int {
        return animalIndices.get(actor.name) ?: -1
    }

    /** One gift per animal that can unwrap it. */
    fun isFull(): Boolean = gifts.size >= animalIndices.size

    fun hasPendingGift(): Boolean {
        return gifts.find { it.state == Gift.GiftState.DROPPING || it.state == Gift.GiftState.WAITING_FOR_UNWRAP } != null
    }

    fun containsGift(gift: Gift): Boolean {
        return gifts.contains(gift)
    }

    fun removeGift(gift: Gift) {
        gifts.remove(gift)
    }

    companion object {
        private val animalIndices = mapOf(
            "grandma" to 4, "grandpa" to 5, "dog" to 1, "cat" to 0, "cow" to 3
        )
    }
}
