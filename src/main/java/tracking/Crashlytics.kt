package tracking

import android.util.Log

/**
 * Stands in for the crash-report service (Firebase Crashlytics), which this build does not use:
 * keys, messages and non-fatal errors are written to the log under the tag "crashlytics".
 */
class Crashlytics {
    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "$key=$value")
    }

    fun recordException(e: Throwable) {
        Log.w(TAG, "non-fatal", e)
    }

    /** Nothing is queued: each record went to the log at once. */
    fun sendUnsentReports() {
        Log.i(TAG, "reports sent")
    }

    companion object {
        private const val TAG = "crashlytics"
    }
}
