package sessionfactory

import android.content.Context
import providers.Provider
import sessiontracking.SessionTracker

/** Makes the payment domain's session tracker for the context given. */
class SessionTrackerFactory(private val context: Provider) : Provider {
    override fun get(): Any = SessionTracker(context.get() as Context)
}
