package yo.ui.settings

import androidx.appcompat.app.AppCompatActivity

/** The location screen of the weather settings (their request code 3); their view model opens none, so it shows nothing. */
class LocationWeatherSettingsActivity : AppCompatActivity()
