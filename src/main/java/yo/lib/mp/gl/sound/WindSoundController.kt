/*
 * Plays a looping wind sound whose volume follows the wind model's speed. Each model change
 * recalculates the volume, and dispose must run to detach the listener from the model.
 */
package yo.lib.mp.gl.sound

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import util.Interpolator
import rs.core.event.EventListener
import rs.core.log
import wind.WindModel

class WindSoundController(soundContext: SoundContext, private val windModel: WindModel) {
    private val loop = soundContext.soundManager.load("core/wind_loop.ogg").also { it.setLoops(-1) }

    private var soundName: String? = null
    private var volumeFactor = 0f
    var enabled = true

    private val windListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateVolume()
        }
    }

    init {
        soundContext.addLoop(loop)
        windModel.onChange.add(windListener)
    }

    private fun updateVolume() {
        // Zero until start, which keeps the loop silent; NaN skips the update.
        val f = this.volumeFactor
        if (f.isNaN()) {
            log("WindSoundController.updateVolume() skipped because volumeFactor is NaN")
            return
        } else {
            // The squared speed is mapped from 4..400 onto 0.08..1, so a speed of 2 or -2 squares
            // to 4, the low end; the product with the factor is then clamped to 0..1.
            val v = Interpolator.interpolate(abs(windModel.getSpeed().let { it * it }), 4f, 400f, 0.08f, 1f)
            loop.setVolume(min(1f, max(0f, v * f)))
            return
        }
    }

    fun dispose() {
        windModel.onChange.remove(windListener)
        loop.dispose()
    }

    fun setSoundName(b: String) {
        loop.setSound(b)
        this.soundName = b
    }

    fun start() {
        this.volumeFactor = 1f
        updateVolume()
        loop.play()
    }
}
