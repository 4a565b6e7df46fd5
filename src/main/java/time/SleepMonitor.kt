package time

/** The day-schedule monitor under the package name that the window lights import it from. */
typealias SleepMonitor = timeline.SleepMonitor

typealias SleepState = timeline.SleepState
