package platform

import android.app.Activity
import android.content.Context
import app.system.SystemContext
import java.lang.ref.WeakReference

/** The program's contexts: the application's, and the activity the user sees (kept weakly, set by the host's activity tracker). */
object AppContext {
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    fun getContext(): Context = SystemContext.requireInstance().appContext

    /** The resumed activity, else the application context. */
    @JvmStatic
    fun getActivityContext(): Context = activity?.get() ?: getContext()

    @JvmStatic
    fun setActivity(value: Activity?) {
        activity = value?.let { WeakReference(it) }
    }
}
