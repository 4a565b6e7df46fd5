package session

import analytics.Analytics
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import time.Clock

/**
 * Counts the user's sessions: the program coming to the foreground after more than 30 minutes
 * away starts a new one, reported as the analytics event "session_start".
 */
class SessionController {
    private var lastStopTime = 0L

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (lastStopTime == 0L || Clock.now() - lastStopTime > SESSION_GAP_MS) {
                Analytics.logEvent("session_start")
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            lastStopTime = Clock.now()
        }
    }

    fun start() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    companion object {
        private const val SESSION_GAP_MS = 30 * 60 * 1000L
    }
}
