package session

import analytics.Analytics
import host.HostApp
import time.Clock

/**
 * Counts the user's sessions: the program coming to the foreground for the first time, or after
 * more than 30 minutes away, starts a new one, reported as the analytics event "session_start".
 */
class SessionController {
    private var lastHideTime = 0L

    private val onVisibilityChange: (Any?) -> Unit = {
        if (HostApp.hasActiveUsers()) {
            if (lastHideTime == 0L || Clock.now() - lastHideTime > SESSION_GAP_MS) {
                Analytics.logEvent("session_start")
            }
        } else {
            lastHideTime = Clock.now()
        }
    }

    fun start() {
        HostApp.visibilityEvent.add(onVisibilityChange)
        // The host may start this while an activity is already shown: that is the first session.
        if (HostApp.hasActiveUsers()) onVisibilityChange(null)
    }

    companion object {
        private const val SESSION_GAP_MS = 30 * 60 * 1000L
    }
}
