package yo.lib.mp.gl.sound

import sound.AudioHandle
import sound.SoundManager
import id.LandscapeContext
import timer.Scheduler
import weather.WorldContext

class SoundContext(val soundManager: SoundManager, val landscapeContext: LandscapeContext) {
    var soundPlayback: Scheduler? = null
    var weatherContext: WorldContext? = null
    var windSpeed = 0.0
    var season: String? = null
    var temperature = 0f
    var sunLevel = 0f
    var weatherState: String? = null
    var daytime = false

    private var cloudiness = 0f
    private val loops = ArrayList<AudioHandle>()
    private val players = ArrayList<AudioHandle>()
    private val pools = ArrayList<SoundManager>()


    /**
     * Only valid while soundPlayback is set; throws after dispose().
     */
    val playbackHandler: Scheduler
        get() = checkNotNull(soundPlayback)

    fun addPlayer(player: AudioHandle) {
        players.add(player)
    }

    fun addLoop(loop: AudioHandle) {
        loops.add(loop)
    }

    fun addPool(pool: SoundManager) {
        pools.add(pool)
    }

    /**
     * Owns every registered scheduler, loop, player and pool; controllers must not be used after
     * this.
     */
    fun dispose() {
        soundPlayback?.dispose()
        soundPlayback = null
        for (i in loops) i.dispose()
        loops.clear()
        for (i in players) i.dispose()
        players.clear()
        for (i in pools) i.dispose()
        pools.clear()
    }

    fun isWinterOrNaked(): Boolean {
        return "winter" == season || "naked" == season
    }

    fun updateFromLandscape() {
        val weatherContext = landscapeContext.weather
        windSpeed = weatherContext.wind.speed.toDouble()
        season = weatherContext.season
        daytime = weatherContext.isDaytime()

        cloudiness = weatherContext.sky.clouds.cover
        this.weatherContext = weatherContext
        temperature = weatherContext.temperature.getValue()
        sunLevel = weatherContext.sun.level.getValue()
        // Reset so that weatherState stays null whenever there is no rain or snow.
        weatherState = null
        val precip = weatherContext.sky.precipitation
        if (!precip.isRain() && !precip.isSnow()) return
        // Holds the precipitation intensity, e.g. "light", which controllers compare against.
        weatherState = precip.intensity
    }

    fun setMuted(muted: Boolean) {
        soundPlayback?.setMuted(muted)
        for (i in loops) i.setMuted(muted)
        for (i in players) i.setMuted(muted)
        for (i in pools) i.setMuted(muted)
    }
}
