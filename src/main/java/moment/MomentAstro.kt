package moment

import weather.WorldContext

/**
 * The sun over the moment model's location at its moment. Recomputed on validate() after the
 * moment changes (while enabled); a change marks astroChanged in the model's pending delta.
 */
class MomentAstro(private val model: MomentModel, private val momentWeather: WorldContext) {
    /** The sun's elevation, degrees; NaN until computed. */
    var sunElevation: Double = Double.NaN
        private set

    private var valid = false

    private val momentListener: (Any?) -> Unit = { invalidate() }

    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) model.moment.onChange.add(momentListener) else model.moment.onChange.remove(momentListener)
        }

    /** The weather the debug tools force; its changes make the astro state recompute. */
    private var debugWeather: yo.lib.mp.model.DebugWeather? = null

    private val debugWeatherListener: (Any?) -> Unit = { invalidate() }

    fun setDebugWeather(weather: yo.lib.mp.model.DebugWeather) {
        debugWeather?.onChange?.remove(debugWeatherListener)
        debugWeather = weather
        weather.onChange.add(debugWeatherListener)
        invalidate()
    }

    fun invalidate() {
        if (!valid) return
        valid = false
        model.getPendingDelta()
    }

    fun validate() {
        if (valid) return
        valid = true
        val info = model.location.info() ?: return
        val sun = model.location.astro()
        sun.setGmt(model.moment.currentTime())
        val elevation = sun.compute(info.getEarthPosition()).value
        if (elevation != sunElevation) {
            sunElevation = elevation
            model.getPendingDelta().astroChanged = true
        }
    }

    /** The local times of the day's sunrise and sunset (0 when the sun does not rise or set). */
    fun getSunTimes(): MomentModel.SunTimes = model.getSunTimes()

    fun isSouthernHemisphere(): Boolean = model.location.info()?.isSouthernHemisphere ?: false

    fun dispose() {
        isEnabled = false
        debugWeather?.onChange?.remove(debugWeatherListener)
        debugWeather = null
    }
}
