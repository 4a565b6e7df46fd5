package sessiontracking

import android.content.Context

/** The payment domain's session tracker (AppComponent.getSessionTracker); nothing calls a member of it. */
class SessionTracker(val context: Context)
