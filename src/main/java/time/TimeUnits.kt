package time

import java.util.TimeZone

/** The program's time units: times are kept as GMT; ensureInit loads that zone once before times are made. */
object TimeUnits {
    @Volatile
    private var gmt: TimeZone? = null

    @JvmStatic
    fun ensureInit() {
        if (gmt == null) gmt = TimeZone.getTimeZone("GMT")
    }
}
