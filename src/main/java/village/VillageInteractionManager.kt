package village

import app.grandma.InteractionGrandmaCowMilk

/** The village's actor-to-actor interactions, created once per arena on first use. */
class VillageInteractionManager(private val arena: VillageArena) {
    /** Grandma milking the cow at the left edge of the cow's home area. */
    val cowMilkInteraction: InteractionGrandmaCowMilk by lazy {
        InteractionGrandmaCowMilk(arena.cow, arena.getActorFactory().homeArea.size)
    }
}
