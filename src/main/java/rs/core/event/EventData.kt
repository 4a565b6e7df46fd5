package rs.core.event

/** An event carrying a value, under the name the time bar's timeline layer gives it. */
typealias EventData = DataEvent
