package yo.lib.mp.gl.sound

import app.location.LocationInfo
import app.location.LocationModel
import id.LandscapeContext
import time.WeatherState

/* What the sound controllers read of the landscape's context, under the names they call it by. */

/** A location is valid once its info is known. */
internal fun LocationInfo?.isValid(): Boolean = this != null

/** The moment in the place's local time. */
internal fun WeatherState.getLocalTime(): Long = localTime
