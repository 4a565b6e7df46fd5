package rs.core

import analytics.Analytics

/** Reports a state that should not happen: logged as severe and sent to analytics as an "assert" event. */
fun analyticsAssert(name: String, details: String) {
    severe("$name, $details")
    Analytics.logEvent("assert", mapOf("name" to name, "details" to details))
}
