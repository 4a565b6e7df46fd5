/*
 * Plays the pig's cosmonaut launch scene and a fading wind sound timed to the crane animation.
 * onStart makes the pig glow and places it. It then queues two cosmonaut actions, a callback that
 * plays the house animation with countdown and chimney sounds, and a named command whose start
 * stores its track in craneTrack. A sputnik script may follow, then a GoneCommand. doTick watches
 * craneTrack and starts the wind loop once past frame 200, then lowers its volume on every tick.
 * updateWindLoop keeps it in step with pause and silence, and onReset disposes it.
 */
package app.raltenia

import actor.command.GoneCommand
import time.units.AnimationNames
import animal.AnimalScript
import app.arena.ArenaSoundPlayer
import app.command.NamedAnimationCommand
import geometry.Vector3
import rs.lib.mp.spine.SpineTrackEntry
import sound.AudioHandle
import sound.SoundManager
import time.Clock
import kotlin.math.max
import kotlin.math.min

class PigRocketLaunchScript : AnimalScript("pig_rocket_launch") {
    /**
     * The fade below counts from this time: 1750 ms after start the factor is (3500 - 1750) / 3500
     * = 0.5, so the volume is 0.5 × 4 = 2; from 3500 ms on it stays 0.
     */
    private var windStartTime = 0L
    /**
     * Null until the wind starts; the null check in doTick loads it only once per run, and onReset
     * sets it back to null.
     */
    private var ambientSound: AudioHandle? = null
    /**
     * Set when the third cosmonaut action starts, so doTick can read its current frame.
     */
    private var craneTrack: SpineTrackEntry? = null
    val pig: PigActor
        get() {
            return villageArena.pig
        }

    /**
     * Acts only while running; updateWindLoop reads isPaused() itself rather than the argument.
     */
    override fun setPlaybackState(paused: Boolean) {
        if (isRunning) {
            updateWindLoop()
        }
    }

    override fun doTick(millis: Long) {
        super.doTick(millis)
        // A local copy lets the mutable property be smart-cast after the null check.
        val craneTrack = craneTrack

        // Start the wind loop once the crane track has passed frame 200
        if (craneTrack != null && ambientSound == null && craneTrack.currentFrame > 200) {
            windStartTime = Clock.now()
            // checkNotNull throws if the context has no sound manager.
            ambientSound = checkNotNull(worldModel.context.soundManager).load(
                "core/wind_loop.ogg"
            )
                .also {
                    it.play()
                }
            // Applies the pause and silent state at once, so a sound started while paused or
            // silent does not keep playing.
            updateWindLoop()
        }
        // Fade the wind sound out over 3.5 seconds
        ambientSound?.setVolume(
            min(1f, max(0f, (3500 - (Clock.now() - windStartTime)) / 3500f)) * 4f)
    }

    override fun onReset() {
        pig.glowing = false
        // Disposing and clearing lets the next run load a new loop.
        ambientSound?.dispose()
        ambientSound = null
    }

    private fun updateWindLoop() {
        ambientSound?.setPlaying(!isPaused() && !arenaActor.isSilent())
    }

    override fun onStart() {
        pig.lastCoffeeTime = Clock.now()
        if (!pig.isMirrored) {
            pig.activate()
        }
        pig.direction = 2
        pig.glowing = true
        pig.setWorldPosition(Vector3(-75f, 29f, 1221f))
        addPlay(cosmonautActions[0])
        addPlay(cosmonautActions[1])
        startAnimations()
        // The sputnik script is added only when sunAltitude is below -6 and the appearance is not
        // dark.
        if (pig.sunAltitude < -6.0 && !worldModel.context.appearance.isDark()) {
            addScript(PigSputnikScript())
        }
        add(GoneCommand())
    }

    private fun startAnimations() {
        // Runs when the queue reaches it; house events of type 5 named "countdown" or "chimney"
        // play their sounds, others are ignored.
        addCallback {
            villageArena.house.house
                .playAnimation("scene/cosmonaut/action_3")
                .setListener { _, eventType, _, name ->
                    if (eventType == 5) when (name) {
                        "countdown" -> stateMachine.playSound(
                            "village/countdown-beep",
                            volume = 1f
                        )

                        "chimney" -> stateMachine.playSound("village/door_open_2.ogg", volume = 1f)
                        else -> {}
                    }
                }
        }
        val script = NamedAnimationCommand(cosmonautActions[2])
        script.setOnStart { track ->
            craneTrack = track
            track.setListener { _, eventType, _, name ->
                if (eventType == 5) {
                    // Only "crane_fall" maps to a sound; any other name yields null and plays
                    // nothing.
                    when (name) {
                        "crane_fall" -> "village/snowball_hit_hard"
                        else -> null
                    }?.also { eventName ->
                        stateMachine.playSound(eventName, volume = 1f)
                    }
                }
            }
        }
        add(script)
    }

    companion object {
        /**
         * Indices 0, 1 and 2 are used, so the built array needs at least three names.
         */
        private val cosmonautActions: Array<String> = AnimationNames.buildNames(
            "scene/cosmonaut/action_",
            3,
            1
        )
    }
}
