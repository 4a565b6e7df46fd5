package platform

import android.content.Context

/** The application's context, for Java callers (AppContext). */
object ContextProvider {
    fun getContext(): Context = AppContext.getContext()
}
