package yo.weather.ui.mp

import android.os.Bundle

/** The forecast's provider list: the current weather's screen, for the forecast. */
class ForecastWeatherSettingsActivity : CurrentWeatherSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("requestId", "forecast")
        super.onCreate(savedInstanceState)
    }
}
