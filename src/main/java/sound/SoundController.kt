package sound

import id.LandscapeContext
import wind.WindModel
import kotlin.math.abs
import kotlin.math.min

/**
 * A landscape's ambient wind sound: a looping wind sound in its own sound manager whose volume
 * follows the wind model's speed, heard only while the landscape plays.
 */
class SoundController(private val context: LandscapeContext, private val windModel: WindModel) {
    private val manager = SoundManager()
    private val loop = manager.load("core/wind_loop").also { it.setLoops(-1) }
    private var play = false
    private var started = false
    private val windListener: (Any?) -> Unit = { updateVolume() }

    fun start() {
        started = true
        windModel.onChange.add(windListener)
        updateVolume()
        loop.play()
        loop.setPlaying(play)
    }

    fun setPlay(value: Boolean) {
        play = value
        if (started) loop.setPlaying(value)
    }

    /** Squared wind speed from 4 to 400 (2 to 20 m/s) gives volume 0.08 to 1; no wind data is silence. */
    private fun updateVolume() {
        val speed = windModel.getSpeed()
        if (speed.isNaN()) {
            loop.setVolume(0f)
            return
        }
        val t = ((abs(speed * speed) - 4f) / 396f).coerceIn(0f, 1f)
        loop.setVolume(min(1f, 0.08f + t * 0.92f))
    }

    fun dispose() {
        windModel.onChange.remove(windListener)
        manager.dispose()
    }
}
