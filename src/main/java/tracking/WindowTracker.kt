package tracking

import android.app.Activity
import host.ViewHost
import platform.AppContext

/** The program's windows that a view-tree walk starts from: the window of the activity the user sees. */
object WindowTracker {
    @JvmStatic
    fun getInstance(): WindowTracker = this

    fun getWindows(): Collection<ViewHost> {
        val activity = AppContext.getActivityContext() as? Activity ?: return emptyList()
        return listOf(ViewHost { activity.window?.decorView })
    }
}
