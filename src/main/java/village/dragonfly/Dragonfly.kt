/*
 * Defines the arena actor for one dragonfly. The init block sets the name, a non-interactive
 * skeleton slot, a small scale and a black default skin. randomizeColor swaps the skin by a
 * weighted draw. The looping fly animation starts on initialization and is cleared after disposal.
 */
package village.dragonfly

import app.arena.ArenaActor
import app.ids.RandomPicker

class Dragonfly(private val part: DragonflyPart) : ArenaActor(part.arena) {
    private fun playFlyTrack() {
        // Track 1 loops. DragonflyFlight plays its trail passes on track 0, so the two animations
        // run layered.
        setAnimation(1, "tracks/fly", true)
    }

    private fun stopTrack() {
        clearTrack(1)
    }

    init {
        name = "dragonfly"
        isInteractive = false
        prefix = "dragonfly"
        label = prefix
        slotNames = arrayOf("dragonfly.skel")
        scale = .15f
        skin = "black"
    }

    fun randomizeColor() {
        skin = colorChooser.pick() as String
    }

    override fun onLoaded() {
        isVisible = true
    }

    override fun onInitialized() {
        super.onInitialized()
        playFlyTrack()
    }

    override fun doDispose() {
        super.doDispose()
        stopTrack()
    }

    companion object {
        private val colorChooser = RandomPicker(
            arrayOf(
                .7f to "black",
                .3f to "blue",
                .3f to "green",
                .2f to "red",
                .1f to "yellow"
            )
        )
    }

}
