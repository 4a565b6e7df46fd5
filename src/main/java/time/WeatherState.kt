package time

import graphics.MarkerOptions
import rs.core.event.EventSignal

/**
 * The moment a view shows: live (now) or a chosen GMT time. Changes are collected and announced on
 * [onChange] (with the moment) by [apply].
 */
class WeatherState {
    @JvmField
    val onChange = EventSignal()

    private var live = true
    private var gmt = 0L
    private var pending = false

    /** Texture load options for the moment's views (house windows...); none unless set. */
    var marker: MarkerOptions? = null

    fun isLive(): Boolean = live

    fun setLive(value: Boolean) {
        if (live == value) return
        live = value
        pending = true
    }

    /** Sets the moment to a GMT time; the moment stops being live. */
    fun setGmt(time: Long) {
        if (!live && gmt == time) return
        gmt = time
        live = false
        pending = true
    }

    /** Sets the moment to a time in the place's local time; the moment stops being live. */
    fun setLocalTime(time: Long) {
        setGmt(Clock.shiftByHours(time, -timeZone))
    }

    /** GMT ms of the moment: now while live, else the chosen time. */
    fun currentTime(): Long = if (live || Clock.isNaN(gmt)) Clock.now() else gmt

    fun apply() {
        if (!pending) return
        pending = false
        onChange.dispatch(this)
    }

    /** The place's offset from GMT, hours. */
    var timeZone: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            pending = true
        }

    /** The moment in the place's local time. */
    val localTime: Long
        get() = Clock.shiftByHours(currentTime(), timeZone)

    /** Start of the moment's local day. */
    fun date(): Long = Clock.startOfDay(localTime)

    /** The moment falls on the place's local day of now. */
    fun isToday(): Boolean = date() == Clock.startOfDay(Clock.shiftByHours(Clock.now(), timeZone))

    /** The moment falls on the place's local day after today. */
    fun isTomorrow(): Boolean = date() == Clock.startOfDay(Clock.shiftByHours(Clock.now(), timeZone)) + Clock.DAY

    /** Makes the next apply() dispatch even when nothing changed. */
    fun requestUpdate() {
        pending = true
    }

    fun assign(other: WeatherState) {
        live = other.live
        gmt = other.gmt
        timeZone = other.timeZone
        pending = true
    }

    override fun toString(): String = "live=$live, gmt=${Clock.format(gmt)}"

    // Forms the landscapes' parts read the moment by.
    fun now(): Long = currentTime()

    /** The local time, hours since the epoch. */
    fun hours(): Float = localTime / 3_600_000f

    /** Dispatched when the moment changes, as the clock's hands name it. */
    val changed: EventSignal get() = onChange

    /** Whether the moment runs with real time (live), so a clock showing it must tick. */
    fun isActive(): Boolean = isLive()

    // The moment as the time bar's layers read it (TimeBar.timeline).
    /** Start of the moment's local day. */
    val localDayStart: Long get() = date()

    val dayStart: Long get() = date()

    @get:JvmName("isLiveValue")
    val isLive: Boolean get() = live

    /** Announces pending changes: the moment is then valid. */
    fun validate() = apply()
}
