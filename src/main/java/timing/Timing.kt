package timing

/** The schedule and calendar classes the landscapes import from here. */
typealias CalendarFactory = time.CalendarFactory
typealias SleepMonitor = timeline.SleepMonitor
typealias SleepState = timeline.SleepState
