/*
 * Holds the derived state of one day for a MomentModel: the day's date, its season id, the
 * forecast temperature range, and lazily built sun, twilight and moon rise/set objects. Changes
 * follow an invalidate/validate cycle. Location changes and the moment's DateSubscription call
 * invalidate. Invalidate asks the moment to update and flags dayChanged in the model's pending
 * delta. MomentModel later calls validate, which runs recompute to clear the caches, refresh the
 * date and dispatch tickEvent when the day or season changed. The season id and temperature range
 * are computed on first read and cached until the next recompute.
 */
package moment

import app.forecast.TemperatureRange
import app.location.LocationModel
import app.temperature.TemperatureSample
import app.world.ForecastInterval
import astro.AstroRiseSet
import logging.Log
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.severe
import time.Clock
import time.DateSubscription
import time.TemperatureValue
import time.WeatherState
import time.units.AnimationNames
import time.units.DelegateFactory

class MomentDay(
    private val momentModel: MomentModel
) {
    /**
     * Dispatched by recompute only when the date changed, a refresh was forced or the season id
     * changed.
     */
    @JvmField
    var tickEvent: EventSignal = EventSignal()

    /**
     * Set from the moment when first enabled, updated by recompute and reset to 0 by dispose. All
     * rise/set objects and ranges are derived from it.
     */
    private var date: Long = 0
    private var dateSubscription: DateSubscription? = null
    private var cachedRange: TemperatureRange? = null
    /**
     * A separate flag is needed because null is a valid cached range, meaning that no forecast
     * covers the day.
     */
    private var rangeCached = false
    private var cachedSeasonId: String? = null
    private var sunRiseSet: AstroRiseSet? = null
    private var humanDark: AstroRiseSet? = null
    private var moonRiseSet: AstroRiseSet? = null
    /**
     * NaN marks the astro result as stale, so getAstroFlag recomputes it. It starts at 0.0, so
     * before the first recompute getAstroFlag returns the initial false without computing.
     */
    private var astroValue = 0.0
    private var astroFlag = false
    private var dayOfYear = 0

    private var disposed = false
    /**
     * Until validate has run once, invalidate does nothing. After that, only the first invalidate
     * following each validate takes effect.
     */
    private var validated = false
    /**
     * Set when debugSeasonId changes so that the next recompute dispatches tickEvent even if the
     * date is unchanged.
     */
    private var forceRefresh = false

    var isEnabled: Boolean by DelegateFactory.observable(false) { onEnabledChanged(it) }
    /**
     * A new debug season forces a tickEvent and schedules revalidation.
     */
    var debugSeasonId: String? by DelegateFactory.observable<String?>(null) {
        forceRefresh = true
        invalidate()
    }

    fun getAstroFlag(): Boolean {
        if (astroValue.isNaN()) {
            updateAstro()
        }
        return astroFlag
    }

    fun isAvailableFor(hour: Int): Boolean {
        val i = momentModel.location.info() ?: throw IllegalStateException("Required value was null.")
        return i.isAvailable(date, hour)
    }

    fun hasCurrentWeather(): Boolean {
        if (Clock.isNaN(date)) {
            return false
        }
        return getLocation().requireInfo().hasDataFor(date)
    }

    private fun updateAstro() {
        val i = getLocation().info() ?: return
        // Takes the start of the day holding date, shifts it by the location's offset in hours,
        // and computes the astro value for that instant at the location's earth position.
        val gmt = Clock.shiftByHours(Clock.startOfDay(date), i.offset())
        val source = getLocation().astro()
        source.setGmt(gmt)
        val result = source.compute(i.getEarthPosition())
        astroValue = result.value
        astroFlag = result.flag
    }

    /**
     * The season id is read before the caches are cleared and again after the date is refreshed.
     * Comparing the two tells whether the new day brought a different season.
     */
    private fun recompute() {
        if (getLocation().info() == null) {
            return
        }
        rangeCached = false

        val seasonId = getSeasonId()
        cachedSeasonId = null
        // Cleared a second time because the getSeasonId call above can compute the season, and
        // that fills the range cache for the old date.
        rangeCached = false
        sunRiseSet = null
        humanDark = null
        moonRiseSet = null
        astroValue = Double.NaN
        if (getLocation().info() == null) {
            return
        }

        var changed = forceRefresh
        forceRefresh = false

        val millis = getMoment().date()
        // The date is replaced only when Clock.diff reports a different day, so moving within the
        // same day keeps the old value.
        if (Clock.diff(date, millis) != 0L) {
            date = millis
            changed = true
        }
        // For a NaN date the error is logged and dayOfYear keeps its previous value.
        if (Clock.isNaN(millis)) {
            Log.putString("moment", "${getMoment()}")
            Log.error(IllegalStateException("moment.date is NaN"))
        } else {
            dayOfYear = Clock.dayOfYear(millis)
        }

        // The season cache is now cleared, so this call computes the season again from the new
        // date.
        val seasonIdChanged = seasonId != getSeasonId()

        if (changed || seasonIdChanged) {
            tickEvent.dispatch()
        }
    }

    /**
     * Snow depth is known only for the location's current day, taken from the current weather. Any
     * other day gets NaN, which fails both the greater-than-0 and the equals-0 tests in
     * computeSeasonId.
     */
    private fun findSnowDepth(gmt: Long): Float {
        val startGmt = Clock.dayStartGmt(getLocation().requireInfo().offset())
        val weatherModel = getLocation().forecast.weather
        if (weatherModel.hasData() && Clock.startOfDay(startGmt) == Clock.startOfDay(gmt)) {
            return weatherModel.current.state.precipitation.snowDepth.value
        }
        return Float.NaN
    }

    /**
     * Interpolates linearly between the interval holding gmt and the next one. The last interval
     * returns its own value. Example: interval at 12:00 with 9° and next at 15:00 with 12°; gmt
     * 13:00 gives f = 1/3 and 10°. A gmt outside the pair is clamped to 0 or 1 and logged.
     */
    private fun findForecastTemperatureAt(gmt: Long, interval: ForecastInterval?): Float {
        if (interval == null) {
            return Float.NaN
        }
        val next = interval.next
        if (next == null) {
            return interval.weather().value.get()
        }

        val startGmt = interval.gmt()
        var f = (gmt - startGmt).toFloat() / (next.gmt() - startGmt)

        if (f < 0) {
            f = 0f
            Log.error(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
        } else if (f > 1) {
            f = 1f
            Log.error(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
        }

        return interpolate(interval.weather().value, next.weather().value, f)
    }

    /**
     * Rules apply in order. A location seasonOverride wins, then any snow depth above 0 means
     * winter. A mapped "winter" with no snow or a maximum of at least 5° becomes the next season,
     * or "naked" if that is winter too. Otherwise a maximum of -2° or below, or a minimum below
     * -5° with precipitation, means winter. Example: mapped "spring" with a maximum of -3° gives
     * "winter".
     */
    private fun computeSeasonId(gmt: Long): String {
        val location = momentModel.location
        val range = getTemperatureRange()
        val info = location.info() ?: return defaultSeasonId
        location.seasonOverride?.let { return it }
        val seasonMap = info.seasonMap() ?: throw IllegalStateException("Required value was null.")
        val seasons = seasonMap.seasons()
        // An empty season map is reported, and "summer" is returned.
        if (seasons.isEmpty()) {
            severe(RuntimeException("seq.size()=0, seasonMap=$seasonMap"))
            return "summer"
        }
        val index = seasonMap.indexOf(gmt)
        val seasonId = seasons[index].id()
        val snowDepth = findSnowDepth(gmt)
        if (snowDepth > 0f) {
            return "winter"
        }
        if (seasonId == "winter") {
            // Winter without snow on the ground or with a warm day moves on to the next season
            if (snowDepth == 0f || (range != null && checkNotNull(range.max).value >= 5f)) {
                val nextSeason = seasonMap.next(index, gmt) ?: throw IllegalStateException("Required value was null.")
                if (nextSeason.id() == "winter") {
                    return "naked"
                }
                return nextSeason.id()
            }
        }
        if (range != null) {
            val max = range.max ?: throw IllegalStateException("Required value was null.")
            if (max.value <= -2f) {
                return "winter"
            }
            val min = range.min ?: throw IllegalStateException("Required value was null.")
            if (min.value < -5f && hasPrecipitation()) {
                return "winter"
            }
            return seasonId
        }
        return seasonId
    }

    /**
     * For the location's current day, rain or snow in the current weather answers true at once.
     * Otherwise it scans the timeline intervals from local day start up to, but not including, the
     * interval holding the point 24 hours later. It returns false if either end is outside the
     * timeline.
     */
    private fun hasPrecipitation(): Boolean {
        val offset = getLocation().requireInfo().offset()
        val model = getLocation().forecast.timeline
        if (Clock.diff(Clock.dayStartGmt(offset), date) == 0L) {
            val weatherModel = getLocation().forecast.weather
            if (weatherModel.hasData()) {
                val state = weatherModel.current.state.precipitation
                if (state.hasRain() || state.hasSnow()) {
                    return true
                }
            }
        }

        val c = Clock.shiftByHours(date, offset)
        val c2 = c + 86400000L
        val startIndex = model.indexOf(c)
        val endIndex = model.indexOf(c2)
        if (startIndex == -1 || endIndex == -1) {
            return false
        }

        val intervals = model.intervals()
        for (i in startIndex until endIndex) {
            val state = intervals[i].weather().state.precipitation
            if (state.hasRain() || state.hasSnow()) {
                return true
            }
        }
        return false
    }

    /**
     * Builds the day's range from forecast intervals, then folds in the current temperature if the
     * current weather is on the same local day. With no forecast range, that single reading
     * becomes both the minimum and the maximum.
     */
    private fun findForecastTemperatureRange(gmt: Long): TemperatureRange? {
        if (gmt == 0L) {
            throw IllegalStateException("date is NaN")
        }
        val offset: Float
        val info = momentModel.location.info()
        if (info == null) {
            severe("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=${getLocation().id()}")
            return null
        }
        offset = info.offset()
        val gmtNow = Clock.now()
        val model = momentModel.location.forecast.timeline
        val list = model.intervals()

        // For the current day with a timeline, the range starts at the interval after the one
        // holding now, so past intervals are skipped. If now is not found, indexOf gives -1 and
        // the first interval is used. Other days start at local midnight shifted by the offset.
        val forecastGmtStart: Long = if (Clock.diff(Clock.dayStartGmt(offset), gmt) == 0L && !list.isEmpty()) {
            val index = model.indexOf(gmtNow)
            val startIndex = index + 1
            // When now falls in the last interval there is no later start, so there is no range.
            if (startIndex >= list.size) {
                severe("indexStart is out of bounds, indexStart=${startIndex}, forecastIntervals.size()=${list.size}, gmtNow=${gmtNow}")
                return null
            }
            list[startIndex].gmt()
        } else {
            val dayStart = Clock.atHourOfDay(gmt, 0f)
            Clock.shiftByHours(dayStart, offset)
        }

        var range: TemperatureRange? = null
        // 3600000 times offset turns the offset in hours into milliseconds. A range is built only
        // if the shifted start is no more than one day past gmt.
        if ((3600000L * offset).toLong() + forecastGmtStart <= 86400000L + gmt) {
            // 23.983334 hours is 23:59, the last minute of the day.
            val end = Clock.atHourOfDay(gmt, 23.983334f)
            val endGmtFinal = Clock.shiftByHours(end, offset)
            range = buildTemperatureRange(forecastGmtStart, endGmtFinal)
            range?.offset = offset
        }

        val weatherModel = momentModel.location.forecast.weather
        if (weatherModel.hasData()) {
            val currentWeatherGmt = weatherModel.current.time.value
            if (Clock.isNaN(currentWeatherGmt)) {
                throw IllegalStateException("currentWeatherGmt is NaN")
            }
            val localGmt = Clock.shiftLocal(currentWeatherGmt, offset)
            if (Clock.diff(localGmt, gmt) == 0L) {
                val currentTemp = weatherModel.current.value.get()
                if (range == null) {
                    val value = TemperatureValue(localGmt, currentTemp)
                    return TemperatureRange(value, value)
                }
                range.extend(localGmt, currentTemp)
                return range
            }
        }
        return range
    }

    private fun getLocation(): LocationModel = momentModel.location

    private fun getMoment(): WeatherState = momentModel.moment

    /**
     * Built on first use from the location's earth position and the offset-shifted date, and
     * cleared by recompute.
     */
    private fun getMoonRiseSet(): AstroRiseSet? {
        val i = getLocation().info() ?: return null
        if (moonRiseSet == null) {
            val localDate = Clock.shiftByHours(date, i.offset())
            moonRiseSet = AstroRiseSet(i.getEarthPosition(), localDate, i.offset(), "moonRiseSet")
        }
        return moonRiseSet
    }

    /**
     * NaN on either side gives NaN. Otherwise f = 0 gives a and f = 1 gives b.
     */
    private fun interpolate(a: TemperatureSample, b: TemperatureSample, f: Float): Float {
        val ta = a.get()
        val tb = b.get()
        if (ta.isNaN() || tb.isNaN()) {
            return Float.NaN
        }
        return ta + f * (tb - ta)
    }

    private fun onDelta(event: Event) {
        invalidate()
    }

    /**
     * Stored once so that the add and remove calls in onEnabledChanged pass the same instance.
     */
    private val deltaCallback: (Event) -> Unit = ::onDelta

    /**
     * The DateSubscription and the initial date are created on the first call only. Later calls
     * just add or remove the two listeners.
     */
    private fun onEnabledChanged(value: Boolean) {
        var subscription = dateSubscription
        if (subscription == null) {
            subscription = DateSubscription(momentModel.moment)
            date = momentModel.moment.date()
            dateSubscription = subscription
        }
        if (!value) {
            momentModel.location.changeSignal.remove(deltaCallback)
            subscription.signal.remove(eventListener)
        } else {
            momentModel.location.changeSignal.add(deltaCallback)
            subscription.signal.add(eventListener)
        }
    }

    private val eventListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    /**
     * Locates start and end in the timeline and returns null if neither is found. A found start
     * adds an interpolated value at start and continues from the next interval. A missing start
     * begins at the first interval. A found end adds an interpolated value at end and stops at its
     * interval, inclusive. A missing end runs to the last interval.
     */
    fun buildTemperatureRange(start: Long, end: Long): TemperatureRange? {
        val result = TemperatureRange(null, null)
        val model = getLocation().forecast.timeline
        val list = model.intervals()
        val startIndex = model.indexOf(start)
        val endIndex = model.indexOf(end)
        if (startIndex == -1 && endIndex == -1) {
            return null
        }
        var i = 0
        if (startIndex == -1) {
            i = 0
        } else {
            result.extend(start, findForecastTemperatureAt(start, list[startIndex]))
            i = startIndex + 1
            // The start lies in the last interval, so only the interpolated start value is in the
            // range.
            if (i == list.size) {
                return result
            }
        }
        val j = if (endIndex == -1) {
            list.size - 1
        } else {
            result.extend(end, findForecastTemperatureAt(end, list[endIndex]))
            endIndex
        }
        for (index in i..j) {
            val interval = list[index]
            val value = interval.weather().value.get()
            result.extend(interval.gmt(), value)
        }
        // A range whose minimum or maximum is still unset after every point is reported and
        // discarded.
        if (result.min == null || result.max == null) {
            severe("range.min or range.max is null, range=$result")
            return null
        }
        return result
    }

    fun getDate(): Long = date

    /**
     * The debug season takes precedence over the cache, and a NaN date is logged with the enabled
     * and disposed flags before the throw.
     */
    fun getSeasonId(): String {
        debugSeasonId?.let { return it }
        cachedSeasonId?.let { return it }
        if (Clock.isNaN(date)) {
            Log.putBoolean("isEnabled", isEnabled)
            Log.putBoolean("isDisposed", disposed)
            throw IllegalStateException("date is NaN")
        }
        val value = computeSeasonId(date)
        cachedSeasonId = value
        return value
    }

    fun getHumanDark(): AstroRiseSet? {
        val i = getLocation().info() ?: return null
        if (humanDark == null) {
            val f = i.offset()
            val localDate = Clock.shiftByHours(date, f)
            humanDark = AstroRiseSet(i.getEarthPosition(), localDate, f, "humanDark")
        }
        return humanDark
    }

    /**
     * Built on first use and cached until recompute. The location's info is read on every call,
     * even when the value is cached.
     */
    fun getSunRiseSet(): AstroRiseSet {
        val source = getLocation().requireInfo()
        return sunRiseSet ?: run {
            val offset = source.offset()
            val localDate = Clock.shiftByHours(date, offset)
            val riseSet = AstroRiseSet(source.getEarthPosition(), localDate, source.offset(), "sunRiseSet")
            sunRiseSet = riseSet
            riseSet
        }
    }

    /**
     * Computed once per recompute; a null result is cached too.
     */
    fun getTemperatureRange(): TemperatureRange? {
        if (!rangeCached) {
            rangeCached = true
            cachedRange = findForecastTemperatureRange(date)
        }
        return cachedRange
    }

    fun getDayOfYear(): Int = dayOfYear

    /**
     * Flagging dayChanged goes through getPendingDelta, which also invalidates MomentModel's
     * validator, so MomentModel.validate later calls validate here.
     */
    fun invalidate() {
        if (!validated) {
            return
        }
        validated = false
        momentModel.moment.requestUpdate()
        momentModel.getPendingDelta().dayChanged = true
    }

    fun validate() {
        if (validated) {
            return
        }
        recompute()
        validated = true
    }

    /**
     * Reading the range and season here fills their caches, and it throws like getSeasonId when
     * the date is NaN.
     */
    override fun toString(): String {
        val sb = StringBuilder()
            .append("temperature range  ")
            .append(getTemperatureRange())
            .append('\n')
            .append("seasonId=")
            .append(getSeasonId())

        sb.append('\n')
            .append("Sun...")
            .append('\n')
            .append("${AnimationNames.wrap(getSunRiseSet().toString())}")

        getMoonRiseSet()?.let {
            sb.append('\n')
                .append("Moon...")
                .append('\n')
                .append("${AnimationNames.wrap(it.toString())}")
        }

        return sb.toString()
    }

    /**
     * Setting isEnabled to false runs onEnabledChanged, which removes both listeners before the
     * subscription is disposed.
     */
    fun dispose() {
        disposed = true
        isEnabled = false
        dateSubscription?.dispose()
        date = 0L
    }

    companion object {
        private val defaultSeasonId = "summer"
    }

    /** Shows the day in the season [seasonId] ("summer", "winter"...), whatever the date (debugSeasonId). */
    fun setSeason(seasonId: String?) {
        debugSeasonId = seasonId
    }
}
