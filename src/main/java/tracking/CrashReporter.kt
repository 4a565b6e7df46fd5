package tracking

/** Crash reporting: values recorded with later crash reports go to the crash-report service set by the host. */
object CrashReporter {
    @JvmStatic
    var crashlytics: Crashlytics? = null

    @JvmStatic
    fun setVariable(name: String, value: String) {
        crashlytics?.setCustomKey(name, value)
    }
}
