package config

import android.content.res.Configuration

object ConfigurationUtil {
    /** The configuration asks for the night (dark) theme. */
    @JvmStatic
    fun isNightMode(configuration: Configuration): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
