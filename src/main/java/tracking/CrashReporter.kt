package tracking

/** Crash reporting: values recorded with later crash reports go to the crash-report service set by the host. */
object CrashReporter {
    @JvmStatic
    var crashlytics: Crashlytics? = null

    @JvmStatic
    fun setVariable(name: String, value: String) {
        crashlytics?.setCustomKey(name, value)
    }

    /** A value sent with the next crash report. */
    @JvmStatic
    fun setKey(name: String, value: String) = setVariable(name, value)

    /** Records a non-fatal error for the next crash report. */
    @JvmStatic
    fun recordException(e: Throwable) {
        crashlytics?.recordException(e)
    }

    /** Sends the recorded reports now. */
    @JvmStatic
    fun send() {
        crashlytics?.sendUnsentReports()
    }
}
