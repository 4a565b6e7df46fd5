package devtools

import android.app.Application
import android.os.StrictMode

/** Developer aids for debug builds: StrictMode reports disk and network access on the main thread and leaked objects to the log. */
object DebugTools {
    @JvmStatic
    fun init(application: Application) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build())
    }
}
