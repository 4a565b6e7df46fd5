package app.crash

/** The crash reporter (tracking.CrashReporter), under the name the support report imports. */
typealias CrashReporter = tracking.CrashReporter
