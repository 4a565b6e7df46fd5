package yo.activity

import android.content.res.Configuration

/** MainActivity's configurationSignal value: the new configuration. */
class ConfigurationEvent(val configuration: Configuration)
