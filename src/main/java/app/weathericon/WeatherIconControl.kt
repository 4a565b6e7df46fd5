package app.weathericon

import app.weather.PrecipitationLevel
import app.world.WeatherRecord
import moment.MomentWeather
import rs.lib.mp.pixi.SpriteTree
import weather.WeatherIcon
import weather.WeatherIconFrames

/**
 * A weather icon of the time bar: a [WeatherIcon] drawn from a sprite tree's frames, with the time
 * it stands for and the precipitation that the intervals it covers bring.
 */
class WeatherIconControl(tree: SpriteTree) : WeatherIcon(WeatherIconFrames.textures(tree)) {
    /** The GMT time the icon stands for. */
    var time = 0L

    /** The icon shown: its frame in the icon tables. */
    val iconId: Int get() = index

    /** The strongest precipitation of the intervals the icon covers (WeatherRecord.SkyPrecipitation); NaN for none. */
    var precipitationIntensity = Float.NaN

    var precipitationLevel = PrecipitationLevel.NONE

    fun setIconScale(scale: Float) {
        scaleFactor = scale
    }

    override fun setWeather(weather: WeatherRecord, isNight: Boolean) {
        super.setWeather(weather, isNight)
        precipitationIntensity = weather.sky.precipitation.intensity
        precipitationLevel = WeatherIcon.getPrecipitationLevel(iconId)
    }

    /** The weather a moment model shows. */
    fun setWeather(weather: MomentWeather, isNight: Boolean) = setWeather(weather.weatherRecord, isNight)
}
