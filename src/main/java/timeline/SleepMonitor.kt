package timeline

import rs.core.event.Signal
import time.WeatherState

/**
 * Follows a moment's local time through a day schedule of [SleepState]s and dispatches the state
 * that starts when the time crosses into it.
 */
class SleepMonitor() {
    /** Dispatched with the schedule entry that became current. */
    val onChange = Signal<SleepState>()

    private var events: List<SleepState> = emptyList()
    private var moment: WeatherState? = null
    private var current: SleepState? = null

    private val momentListener: (Any?) -> Unit = { update() }

    fun setEvents(events: List<SleepState>) {
        this.events = events.sortedBy { it.hour }
        update()
    }

    fun setMoment(moment: WeatherState) {
        this.moment?.onChange?.remove(momentListener)
        this.moment = moment
        moment.onChange.add(momentListener)
        update()
    }

    /** The state of the entry in effect now; before the day's first entry, the last one's (from the day before); "" without a schedule. */
    fun getState(): String = current?.state ?: ""

    private fun update() {
        val moment = moment ?: return
        if (events.isEmpty()) return
        val hour = (moment.localTime - moment.date()) / 3_600_000f
        val entry = events.lastOrNull { it.hour <= hour } ?: events.last()
        if (entry === current) return
        current = entry
        onChange.dispatch(entry)
    }

    fun dispose() {
        moment?.onChange?.remove(momentListener)
        moment = null
    }

    /** A monitor following [moment]. */
    constructor(moment: WeatherState) : this() {
        setMoment(moment)
    }

    // Forms the landscapes' parts call the monitor by.
    val stateEvent: Signal<SleepState> get() = onChange

    fun setStates(events: List<SleepState>) = setEvents(events)

    fun currentState(): String = getState()

    fun stop() = dispose()

    /** [onChange] under the name the window lights use. */
    val stateChanged: Signal<SleepState> get() = onChange

    /** The current state's name ([getState]). */
    @get:JvmName("stateName")
    val state: String get() = getState()

    fun getCurrentName(): String = getState()
}
