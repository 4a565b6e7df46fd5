package bench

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
}
