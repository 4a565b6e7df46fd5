/*
 * Drives a looping crickets sound from the weather snapshot in the sound context, playing it only
 * at night outside winter or naked seasons, without rain or snow, and above 5 degrees when
 * temperature is known.
 */
package yo.lib.mp.gl.sound

import sound.AudioHandle

class CricketsSoundController(c: SoundContext) : SoundController(c) {
    private val player: AudioHandle

    init {
        val player = c.soundManager.load("core/crickets_loop_1")
        player.setLoops(-1)
        this.player = player
        soundContext.addPlayer(player)
    }

    fun update() {
        val context = soundContext
        // Throws until updateFromLandscape has copied the weather into the context.
        val weatherContext = checkNotNull(context.weatherContext)
        var volume = Float.NaN
        if (!context.isWinterOrNaked() && !context.daytime && (context.weatherState == null) && !weatherContext.sky.hasPrecipitation() && (context.temperature.isNaN() || context.temperature > 5)) {
            volume = WindVolume.computeVolume(context.windSpeed)
        }
        val isEnabled = !volume.isNaN()
        player.setEnabled(isEnabled)
        // The wind-derived volume is scaled to 8 percent; a NaN volume, from any failed condition,
        // disables the loop.
        if (isEnabled) {
            player.setVolume(0.08f * volume)
        }
    }
}
