package village.dog

import app.arena.ArenaActor
import app.arena.BaseArena

/**
 * The dog's bark prop: a small actor the dog's scenes show by its mouth while it barks; hidden
 * until a scene shows it.
 */
class BarkController(arena: BaseArena) : ArenaActor(arena, null) {
    init {
        name = "dog_bark"
        // Its placeholder skeleton (one "default" clip) ships beside the dog's.
        prefix = "dog"
        slotNames = arrayOf("bark.skel")
        isVisible = false
    }
}
