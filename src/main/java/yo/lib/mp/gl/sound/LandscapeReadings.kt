package yo.lib.mp.gl.sound

import app.location.LocationInfo
import app.location.LocationModel
import id.LandscapeContext
import time.WeatherState

/* What the sound controllers read of the landscape's context, under the names they call it by. */

/** The landscape's location. */
internal fun LandscapeContext.getLocation(): LocationModel = locationModel

/** The landscape's moment. */
internal val LandscapeContext.time: WeatherState
    get() = moment

internal fun LocationModel.getInfo(): LocationInfo? = info()

/** A location is valid once its info is known. */
internal fun LocationInfo?.isValid(): Boolean = this != null

/** The moment in the place's local time. */
internal fun WeatherState.getLocalTime(): Long = localTime
