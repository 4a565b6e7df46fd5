package app.analytics

import android.util.Log

/** Tracks the payment sheet's analytics events; they are written to the log. */
class AnalyticsTracker {
    val events = mutableListOf<AnalyticsEvent>()

    fun track(event: AnalyticsEvent) {
        events.add(event)
        Log.i("PaySheetAnalytics", event.toString())
    }
}
