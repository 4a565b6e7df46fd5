package dragon

import app.arena.ArenaActor
import app.arena.BaseArena

/**
 * The dragon of the village arena, drawn by the "dragon" skeleton; it stays hidden until a scene
 * shows it.
 */
class Dragon(arena: BaseArena) : ArenaActor(arena, null) {
    init {
        name = "dragon"
        isVisible = false
    }
}
