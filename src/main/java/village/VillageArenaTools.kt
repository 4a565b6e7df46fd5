package village

/**
 * The village arena's debugging tools, kept with the arena for the debug console.
 */
class VillageArenaTools(private val arena: VillageArena)
