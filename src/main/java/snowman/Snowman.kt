/*
 * Drives a snowman actor whose visibility, night-time sleep and building state decide whether an
 * idle life script runs, whether taps are accepted and whether the eyes blink. Each of those
 * setters calls back into updateBehavior, refreshBlinkState or updateInteractive. While the actor
 * is visible, tick re-derives sleep from the local hour on every call. A tap swaps the running
 * script for a destroy script that plays an animation, hides the actor and clears the stored build
 * timestamp.
 */
package snowman

import app.arena.ArenaActor
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.ids.Random
import time.units.DelegateFactory
import rs.lib.mp.pixi.PointerEvent
import time.Clock

class Snowman(arena: BaseArena) : ArenaActor(arena) {
    private val snowmanArena = arena
    /**
     * Milliseconds until the next blink. The value -1 means blinking is off, and 0 makes the next
     * visible tick blink at once.
     */
    private var blinkTimer: Long = -1L
    var isBlinking: Boolean by DelegateFactory.observable(false) { blinking ->
        if (blinking) blinkTimer = 0 else blinkTimer = -1
    }
    private fun playBlink() {
        playAnimation(1, "eye/blink", false)
    }

    // True when the snowman was built within the last 3 days
    fun isBuiltRecently(): Boolean {
        val timestamp = landscapeView.landscape.requireInfo().getTimestamp("snowman_build_timestamp")
        val now = landscapeView.landscape.context.moment.currentTime()
        return now - timestamp <= 259200000L
    }

    /**
     * Night is any hour outside 7 up to but not including 22. Hours 22 and 6 count as night, while
     * hour 7 is day.
     */
    fun isNight(): Boolean {
        val hour = Clock.hourOf(landscapeView.landscape.context.moment.localTime)
        return !(7 <= hour && hour < 22)
    }

    private fun refreshBlinkState() {
        isBlinking = isVisible && isLoaded && !isSleeping
        // While sleeping, track 1 is held on frame 3 of the blink animation instead of playing
        // timed blinks.
        if (isSleeping) setAnimationFrame(1, "eye/blink", 3)
    }

    private fun updateBehavior() {
        // Sleeping, building or hidden actors end their script. Otherwise any running script is
        // cancelled and a fresh life script starts, so every call restarts the idle cycle.
        if (isSleeping || isBuilding || !isVisible) {
            script?.finish()
            return
        }
        script?.cancel()
        val script = SnowmanLifeScript()
        runScript(script)
    }

    private fun updateInteractive() {
        isInteractive = isVisible && !isBuilding
    }

    inner class SnowmanDestroyScript : ScriptArenaActor("snowman_destroy") {
        override fun beforeStart() {
            addPlay("destroy")
            addCallback {
                // Hiding goes through the overridden setter, which finishes the script and turns
                // taps off.
                this@Snowman.isVisible = false
                worldModel.requireInfo().setAttribute("snowman_build_timestamp", null)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        refreshBlinkState()
        updateBehavior()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        isBlinking = false
    }

    override fun doTap(e: PointerEvent) {
        // Throws IllegalStateException if tapped while hidden or building.
        check(isVisible && !isBuilding)
        script?.cancel()
        val script = SnowmanDestroyScript()
        runScript(script)
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        if (isVisible) {
            isSleeping = isNight()
            refreshBlinkState()
            if (blinkTimer != -1L) {
                // Example: a timer of 500 with a delta of 16 leaves 484. Once the timer drops
                // below zero, a new wait of 1.5 to 8 s is drawn and a blink plays.
                blinkTimer -= deltaMs
                if (blinkTimer < 0) {
                    blinkTimer = (Random.range(1.5f, 8f) * 1000).toLong()
                    playBlink()
                }
            }
        }
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Returning early on an unchanged value keeps repeated sets from restarting the life
            // script.
            if (super.isVisible == value) return
            super.isVisible = value
            updateBehavior()
            refreshBlinkState()
            updateInteractive()
        }

    var isSleeping: Boolean by DelegateFactory.observable(false) { _ ->
        updateBehavior()
    }


    var isBuilding: Boolean by DelegateFactory.observable(false) { _ ->
        updateBehavior()
        updateInteractive()
    }

    companion object {}

    init {
        name = "snowman"

        prefix = "grandpa"
        label = "grandpa"
        flipMode = 1
        slotNames = arrayOf("snowman.skel")
        poseAnimation = "idle"
        atlasName = "grandpa"
        scale = 0.78124994f
    }
}
