/*
 * Keeps the moment's last date and rechecks it on each onChange, so signal fires only when the
 * date actually differs.
 */
package time

import rs.core.event.EventSignal

/** Dispatches [signal] when the local day of a moment changes. */
class DateSubscription(private val moment: WeatherState) {
    val signal = EventSignal()
    private var date = moment.date()

    private val listener: (Any?) -> Unit = {
        val d = moment.date()
        if (d != date) {
            date = d
            // Dispatched with null, not the new date.
            signal.dispatch(null)
        }
    }

    init {
        moment.onChange.add(listener)
    }

    fun dispose() {
        moment.onChange.remove(listener)
        signal.removeAll()
    }
}
