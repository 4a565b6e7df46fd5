package time

import rs.core.event.NoArgSignal

/** The clock-time format in use ([TimeFormat.current]) and its changes, as the time bar's timeline reads them. */
object TimeTools {
    val instance: TimeTools get() = this

    /** Dispatched when the format in use changes. */
    val onFormatChange = NoArgSignal()

    init {
        TimeFormat.onChange.add { _: Any? -> onFormatChange.dispatch() }
    }

    fun getTimeFormat(): TimeFormat = TimeFormat.current()
}
