/*
 * Keeps a brook loop and several sound controllers in step with landscape changes. The init builds
 * one SoundContext, gives it a new SoundPlayback and passes it to every controller, then creates a
 * listener that calls updateSounds on qualifying change events. updateSounds refreshes the context
 * from the landscape, starts the wind controller, sets or pauses the brook loop by temperature,
 * and then updates the remaining controllers. Init does not register the listener: resume adds it
 * and pause removes it, so no change events reach this class until resume has been called.
 */
package landscape.scenery

import audio.AudioHandle
import audio.SoundManager
import id.LandscapeContext
import scene.UpdateDelta
import playback.SoundPlayback
import rs.core.event.Event
import rs.core.event.EventListener
import wind.WindModel
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.MultiTweetSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.PondSoundController
import kotlin.math.max
import kotlin.math.min

class BrookSoundController(
    private val landscapeContext: LandscapeContext,
    windModel: WindModel,
) {
    private val sound: SoundContext
    private val windSound: WindSoundController
    private val ambientSound: MultiTweetSoundController
    private val pondController: PondSoundController
    private val ambientLoop: CricketsSoundController
    private val brookLoop: AudioHandle
    private val deltaListener: EventListener<Event>

    init {
        val soundEngine = landscapeContext.soundEngine
        sound = SoundContext(soundEngine, landscapeContext)
        sound.soundPlayback = SoundPlayback()
        windSound = WindSoundController(sound, windModel)
        ambientSound = MultiTweetSoundController(sound)
        pondController = PondSoundController(sound)
        ambientLoop = CricketsSoundController(sound)
        brookLoop = SoundManager.create(soundEngine, "core/brook_loop.ogg")
        deltaListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Assumes every onChange event carries a UpdateDelta; any other payload
                // throws on the cast.
                val delta = value.data as UpdateDelta
                // Both branches run the same update, so a delta with neither flag set and a null
                // detail is ignored.
                if (delta.all || delta.reset) {
                    updateSounds()
                } else if (delta.detail != null) {
                    updateSounds()
                }
            }
        }
    }

    private fun updateSounds() {
        val context = sound
        context.updateFromLandscape()
        windSound.start()

        // The brook is silent in hard frost; an unknown temperature keeps it audible
        val temperature = context.temperature
        // The test fails at exactly -2, so -2 already pauses the loop. NaN doubles as the disabled
        // flag that is read below.
        val degree = if (temperature.isNaN() || temperature > -2f) {
            1f
        } else {
            Float.NaN
        }

        val disabled = degree.isNaN()
        if (!disabled) {
            // Degree is only ever 1 here, so the volume is 0.2 × 1 = 0.2, which the clamp to [0,
            // 1] leaves unchanged.
            val value = min(1f, max(0f, 0.2f * degree))
            brookLoop.setGain(1.0f)
            brookLoop.setVolume(value)
        }
        // Apply runs even when the loop is disabled. In that case the gain and volume keep their
        // last values and only the pause takes effect.
        brookLoop.apply()
        brookLoop.setPaused(disabled)

        ambientSound.update()
        pondController.update()
        ambientLoop.update()
    }

    /**
     * Pause halts the brook loop and keeps the sound objects, so resume can reuse them after
     * re-adding the listener.
     */
    fun pause() {
        landscapeContext.onChange.remove(deltaListener)
        brookLoop.setPaused(true)
    }

    fun resume() {
        landscapeContext.onChange.add(deltaListener)
        // Sounds are refreshed straight away instead of waiting for the next change event.
        updateSounds()
    }

    fun setMuted(muted: Boolean) {
        sound.setMuted(muted)
    }
}
