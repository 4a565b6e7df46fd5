package time

import rs.core.event.EventSignal

/** How times of day are shown: a pattern such as "H:mm:ss" (24-hour) or "h:mm:ss" (12-hour). */
class TimeFormat(val pattern: String) {
    fun is24Hour(): Boolean = !pattern.contains('h')

    companion object {
        /** Dispatched when the current format changes. */
        val onChange = EventSignal()

        private var current = TimeFormat("H:mm:ss")

        fun current(): TimeFormat = current

        /** Null for a blank pattern. */
        fun fromPattern(pattern: String): TimeFormat? = if (pattern.isBlank()) null else TimeFormat(pattern)

        /** The format the locale gives; it becomes the current one. */
        fun setDefault(format: TimeFormat) {
            if (format.pattern == current.pattern) return
            current = format
            onChange.dispatch()
        }
    }
}
