package bench

import app.arena.ArenaActor
import village.VillageArena
import village.Villager

/**
 * The village bench: where each villager sits, as an x offset from the bench's nav node.
 */
class BenchController(val arena: VillageArena) {
    companion object {
        /** Grandpa sits on the right half of the bench, grandma on the left. */
        val seatOffsets: Map<Villager, Float> = mapOf(
            Villager.GRANDPA to 45f,
            Villager.GRANDMA to -45f
        )
    }

    /** The seat's x offset for [actor]: grandpa's seat for grandpa, grandma's for anyone else. */
    fun getSeatX(actor: ArenaActor): Float =
        seatOffsets.getValue(if (actor === arena.grandpa) Villager.GRANDPA else Villager.GRANDMA)
}
