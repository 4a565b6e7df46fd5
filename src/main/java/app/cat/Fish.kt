package app.cat

import app.arena.ArenaActor
import app.arena.BaseArena

/**
 * Shares the cat's labels and scale so it renders alongside the cat.
 */
class Fish(arena: BaseArena) : ArenaActor(arena) {
    init {
        this.name = "fish"
        this.setLabel("cat")
        this.setLabel2("cat")
        this.setSkinNames("fish.skel")
        this.setPoseAnimation("run")
        this.setScale(0.32812497f)
    }

    companion object {
    }
}
