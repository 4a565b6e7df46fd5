package yo.lib.sound

import sound.AudioHandle
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.WindVolume

/** Frogs croaking by the water on warm nights: a loop heard outside winter, with no rain or snow. */
class PondSoundController(c: SoundContext) : SoundController(c) {
    private val player: AudioHandle = c.soundManager.load("core/frogs_loop").also {
        it.setLoops(-1)
        c.addPlayer(it)
    }

    fun update() {
        val context = soundContext
        val enabled = !context.isWinterOrNaked() && !context.daytime && context.weatherState == null &&
            (context.temperature.isNaN() || context.temperature > 10)
        player.setEnabled(enabled)
        if (enabled) player.setVolume(0.1f * WindVolume.computeVolume(context.windSpeed))
    }
}
