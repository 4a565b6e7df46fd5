package app.preload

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
    var localTime = 0L
    var gmt = 0L
}
