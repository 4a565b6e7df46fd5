package app.preload

import time.Clock

/**
 * What the window is opened with (a launch intent): the location, a file or content uri, the
 * landscape, the date and time asked for, live mode. localTime or gmt (0 = not given) set the moment
 * once the window is preloaded.
 */
open class PreloadResult {
    var locationId: String? = null
    var uri: String? = null
    var landscape: String? = null
    var date: Long = 0L
    var time: Long = 0L
    var live = false
    var startsAtHome = false
    /** The local moment asked for: the date at the time given, at noon without one; 0 when no date is given. */
    var localTime = 0L
        get() = if (field != 0L || Clock.isNaN(date)) field else date + (if (Clock.isNaN(time)) Clock.DAY / 2 else time)
    var gmt = 0L
}
