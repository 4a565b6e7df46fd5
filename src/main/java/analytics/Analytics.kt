package analytics

/**
 * Events the program reports about what the user does. There is no analytics back end in this
 * build, so each event is written to the log (tag "analytics") with its parameters.
 */
object Analytics {
    private const val TAG = "analytics"

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<out String?, String?>? = null) {
        android.util.Log.i(TAG, if (params.isNullOrEmpty()) name else "$name $params")
    }

    @JvmStatic
    fun trackEvent(name: String, params: Map<out String?, String?>? = null) = logEvent(name, params)

    /** A property of the user that later events are read with; written to the log. */
    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        android.util.Log.i(TAG, "user property $name=$value")
    }

    /** setUserProperty, as the analytics report names it. */
    @JvmStatic
    fun setProperty(name: String, value: String?) = setUserProperty(name, value)

    /** A payment sheet event (PaymentAnalyticsEvent, DeeplinkEvent), written to the log. */
    fun send(event: Enum<*>) = logEvent(event.name)
}
