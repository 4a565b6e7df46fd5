/*
 * Sets up the fish actor with the cat's label, group and scale, its own skeleton and a "run" pose
 * animation; Cat creates one and disposes it.
 */
package app.cat

import app.arena.ArenaActor
import app.arena.BaseArena

class Fish(arena: BaseArena) : ArenaActor(arena) {
    init {
        this.name = "fish"
        this.label = "cat"
        this.groupName = "cat"
        this.slotNames = arrayOf("fish.skel")
        this.poseAnimation = "run"
        this.scale = 0.32812497f
    }

    companion object {
    }
}
