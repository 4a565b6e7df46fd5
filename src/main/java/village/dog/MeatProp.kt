package village.dog

import app.arena.ArenaActor
import app.arena.BaseArena

/**
 * The piece of meat the dog carries in its mouth after unwrapping a gift; hidden until a scene
 * attaches it to the dog's mouth.
 */
class MeatProp(arena: BaseArena) : ArenaActor(arena, null) {
    init {
        name = "meat"
        // Its placeholder skeleton (one "run" clip, the one the unwrap plays) ships beside the dog's.
        prefix = "dog"
        slotNames = arrayOf("meat.skel")
        isVisible = false
    }
}
