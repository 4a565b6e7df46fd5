package host

import time.WeatherState

/** What MomentController2 publishes: the current location id and moment. */
class SnackTask(val location: String?, val moment: WeatherState)
