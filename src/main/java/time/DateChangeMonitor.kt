package time

import rs.core.event.EventSignal

/**
 * Tells when the local date of a moment changes: when the moment is moved to another day, and, for
 * a live moment, when its day passes midnight (checked each minute).
 */
class DateChangeMonitor(private val moment: WeatherState) {
    val onDateChange = EventSignal()

    /** onDateChange under the name the landscapes' parts use. */
    val dateChanged: EventSignal get() = onDateChange

    private var date = moment.date()
    private val ticker = Timer(60_000L)
    private val check: (Any?) -> Unit = {
        val d = moment.date()
        if (d != date) {
            date = d
            onDateChange.dispatch(d)
        }
    }

    init {
        moment.onChange.add(check)
        ticker.onTick.add(check)
        ticker.start()
    }

    fun stop() {
        ticker.stop()
    }

    fun dispose() {
        stop()
        moment.onChange.remove(check)
        ticker.onTick.remove(check)
        onDateChange.removeAll()
    }
}
