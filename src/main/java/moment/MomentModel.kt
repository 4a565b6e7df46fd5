/*
 * Owns the moment of a location with its astro, weather, moon and day parts, and batches their
 * changes into a single event. Any change goes through getPendingDelta, which creates the pending
 * MomentDelta if needed and invalidates the validator ThreadTask. When that task runs validate,
 * the astro, weather and day parts validate in that order. The collected delta is then dispatched
 * on eventDispatcher as a "change" DataEvent and cleared. setActive toggles the parts and the
 * location listener, and dispose cancels the tasks and disposes the parts.
 */
package moment

import app.location.LocationDelta
import app.location.LocationModel
import app.thread.Clock
import rs.core.event.BooleanSignal
import rs.core.event.DeltaEvent
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.RsTask
import rs.core.thread.ThreadController
import rs.core.thread.ThreadTask
import time.WeatherState
import weather.WorldContext

/**
 * Holds the moment, weather, astro and day state of a location and dispatches their changes.
 */
class MomentModel(
    @JvmField var location: LocationModel,
    private val name: String
) {
    @JvmField
    var eventDispatcher: BooleanSignal = BooleanSignal()

    @JvmField
    val moment = WeatherState()
    @JvmField
    val momentWeather = WorldContext()
    @JvmField
    val astro = MomentAstro(this, momentWeather)
    @JvmField
    val weather = MomentWeather(this)

    /** The moon at the moment. */
    val moon = MomentMoon(this)
    @JvmField
    val momentDay = MomentDay(this)

    /** The moment's day, as the wallpaper's preload reads its date. */
    val day: Day get() = Day(momentDay.getDate())

    class Day(val date: Long)

    private var pendingDelta: MomentDelta? = null
    private var lastDeltaEvent: DataEvent? = null
    private var validateTask: RsTask? = null
    private var active = false
    private var validator: ThreadTask
    private val thread: ThreadController = Clock.threadController
    private val deltaListener = object : EventListener<Any?> {
        // A full or id change reapplies the location's time zone and live state to the moment and
        // records the location delta. An info change marks everything changed.
        fun onDeltaEvent(value: DeltaEvent) {
            val delta = value.delta
            val delta2 = delta as LocationDelta
            if (delta2.all || delta2.idChanged) {
                if (location.info() == null) {
                    // Returning here also skips the infoDelta check below.
                    return
                }
                moment.timeZone = location.timeZone()
                moment.setLive(location.isLive())
                moment.apply()
                getPendingDelta().locationDelta = delta2
            }
            if (delta2.infoDelta != null) {
                getPendingDelta().all = true
            }
        }
        override fun onEvent(value: Any?) {
            onDeltaEvent(value as DeltaEvent)
        }
    }
    /**
     * Taken from a counter shared by all instances, and used in the validator's name and in log
     * messages.
     */
    private var id: Long = ++idCounter

    init {
        // The validator must exist before setActive(true), because that call reaches
        // getPendingDelta, which invalidates the validator.
        validator = ThreadTask(::validate, "MomentModel.validate(), name=" + name + ", uin=" + id)
        setActive(true)
    }

    fun scheduleValidate() {
        validator.run()
    }

    fun dispose() {
        validateTask?.cancel()
        validateTask = null

        eventDispatcher.removeAll()
        setActive(false)
        validator.cancel()
        validator.dispose()

        astro.dispose()
        momentWeather.dispose()
        weather.dispose()
        momentDay.dispose()
    }

    fun invalidateAll() {
        getPendingDelta().all = true
    }

    fun isWeatherReady(): Boolean {
        return weather.isReady()
    }

    /**
     * The thread is checked before the delta is touched, and every call also schedules validation.
     */
    fun getPendingDelta(): MomentDelta {
        location.threadGuard.checkThread()
        var delta = pendingDelta
        if (delta == null) {
            delta = MomentDelta()
            pendingDelta = delta
        }
        validator.invalidate()
        return delta
    }

    fun setActive(value: Boolean) {
        if (active == value) {
            return
        }
        active = value
        // Time zone and live state are applied only when the location has info.
        if (value && location.info() != null) {
            moment.timeZone = location.timeZone()
            moment.setLive(location.isLive())
            moment.apply()
        }
        astro.isEnabled = value
        weather.isEnabled = value
        momentDay.isEnabled = value

        if (!value) {
            location.changeSignal.remove(deltaListener)
        } else {
            location.changeSignal.add(deltaListener)
            getPendingDelta().all = true
        }
    }

    /**
     * A thread mismatch is only reported, and validation goes on. The parts validate even when no
     * delta is pending, and then nothing is dispatched.
     */
    private fun validate() {
        if (thread != Clock.threadController) {
            severe("Thread mismatch")
        }
        astro.validate()
        weather.validate()
        momentDay.validate()
        val delta = pendingDelta
        if (delta == null) {
            severe("MomentModel.validate(), delta is null, uin=${id}")
            return
        }
        val event = DataEvent("change", delta)
        lastDeltaEvent = event
        pendingDelta = null
        eventDispatcher.dispatch(event)
    }

    override fun toString(): String {
        return "Moment...\n" + moment.toString() +
                "\nMomentWeather...\n" + momentWeather.toString() + "\n"
    }

    companion object {
        private var idCounter: Long = 0
    }

    /** Sunrise and sunset of the moment's day, in the place's local time (0 when unknown). */
    class SunTimes(private val sunrise: Long, private val sunset: Long) {
        fun getSunrise(): Long = sunrise

        fun getSunset(): Long = sunset
    }

    /**
     * Without location info both times are 0. Otherwise each nonzero GMT time is shifted by the
     * offset in hours, for example by +2 hours for an offset of 2, and 0 stays 0.
     */
    fun getSunTimes(): SunTimes {
        val info = location.info() ?: return SunTimes(0L, 0L)
        val riseSet = momentDay.getSunRiseSet()
        fun local(gmt: Long) = if (gmt == 0L) 0L else time.Clock.shiftByHours(gmt, info.offset())
        return SunTimes(local(riseSet.rise), local(riseSet.set))
    }

    // What the time bar's weather layer asks of its live moment model.
    /** The sun is below the horizon at the moment; false until it is computed. */
    fun isNight(): Boolean = astro.sunElevation < 0

    /** The part that takes the debug tools' weather (the astro state recomputes with it). */
    val weatherController: MomentAstro get() = astro

    /** With true, the moment follows now (live) and its weather is kept loaded. */
    fun setAutoUpdate(value: Boolean) {
        // Passing false only disables the weather part and leaves the moment's live state as it
        // is.
        weather.isEnabled = value
        if (value) {
            moment.setLive(true)
            moment.apply()
        }
    }
}
