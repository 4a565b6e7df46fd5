/*
 * Reads the application context from SystemContext.requireInstance() on every access; nothing is
 * cached.
 */
package platform

import android.content.Context
import app.system.SystemContext

/** The application's Android context. */
object AndroidContext {
    val context: Context
        get() = SystemContext.requireInstance().appContext
}
