/*
 * Sets up the stork's spine actor: non-interactive, loaded from stork.skel under the storks prefix
 * at quarter scale. Once loaded, it registers "snd" events on fixed frames of fly_in and fly_out,
 * which NestAnim turns into flap sounds.
 */
package stork

import app.arena.ArenaActor
import app.arena.BaseArena
import time.units.AnimationNames

class StorkActor(arena: BaseArena) : ArenaActor(arena) {
    init {
        name = "father"
        isInteractive = false
        prefix = "storks"
        label = prefix
        slotNames = arrayOf("stork.skel")
        flipMode = 2
        scale = 1 / 4f
    }

    override fun onLoaded() {
        isVisible = true
        // While busy the actor is only made visible, and no events are added.
        if (isBusy) return
        spine.stateData.apply {
            addEvent("fly_in", 0, "snd")
            addEvent("fly_in", 15, "snd")
            addEvent("fly_in", 31, "snd")
            addEvent("fly_in", 43, "snd")
            addEvent("fly_in", 54, "snd")
            addEvent("fly_out", 43, "snd")
            addEvent("fly_out", 62, "snd")
            addEvent("fly_out", 76, "snd")
            addEvent("fly_out", 88, "snd")
        }
    }

    companion object {
        val idleAnims = AnimationNames.buildNames("idle_", 4, 1)
    }

}
