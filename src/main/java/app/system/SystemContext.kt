/*
 * Holds the process-wide application context, a handler on the main looper and the main-thread
 * controller in one instance. initialize() must run first: it builds the instance once and then
 * starts SystemInitializer, and until then get() and requireInstance() throw. The ready flag is
 * separate and changes only through setReady(). A failed native library load is recorded in the
 * static needsFallback flag rather than thrown.
 */
package app.system

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import app.context.ApplicationContextAccess
import app.download.DownloadSupport
import rs.core.log
import rs.core.thread.ThreadController
import app.thread.Clock
import rs.lib.android.RsAndroidNative

class SystemContext private constructor(application: Application) {
    val appContext: Context

    val mainHandler: Handler

    /** The main thread's handler. */
    val main: Handler
        get() = mainHandler

    val threadGuard: ThreadController

    init {
        appContext = application
        this.mainHandler = Handler(application.getMainLooper())
        this.threadGuard = Clock.mainThread

        // needsFallback is only ever set to true here, and nothing in this class clears it.
        if (!RsAndroidNative.loadNativeLibrary(application)) {
            needsFallback = true
        }

        // The main controller is the main looper's, so checkMainThread throws on any other thread.
        log("ApplicationContextAccess.application set=" + ApplicationContextAccess.hasApplication())
    }

    fun checkMainThread() {
        if (!isMainThread) {
            throw IllegalThreadStateException()
        }
    }

    fun getPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this.appContext)
    }

    fun isSupported(): Boolean {
        return DownloadSupport.isAvailable()
    }

    val isMainThread: Boolean get() = this.threadGuard.isOnThread

    companion object {
        @JvmField
        var needsFallback = false
        var errorMessage: String? = null
        var failedResourceName: String? = null
        private var instance: SystemContext? = null
        private var ready = false

        /** The instance, once initialize() has made it. */
        fun get(): SystemContext = requireInstance()

        fun isReady(): Boolean {
            return ready
        }

        @JvmStatic
        fun requireInstance(): SystemContext {
            return getInstanceOrThrow()
        }

        /** Returns instance or throws exception. */
        fun getInstanceOrThrow(): SystemContext {
            // Throws until initialize() has run; after that the same instance is returned, since
            // nothing here clears it.
            return if (instance == null) {
                throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
            } else checkNotNull(instance)
        }

        fun initialize(application: Application) {
            // A repeated call only warns, keeps the first instance and skips
            // SystemInitializer.start, so the new application argument is ignored.
            if (instance != null) {
                SystemLog.warn("RsSystemContext() called for the second time")
                return
            }

            // Assigned before SystemInitializer.start, so any get() reached from there finds the
            // instance.
            instance = SystemContext(application)
            SystemInitializer.start(application)
        }

        fun setReady(value: Boolean) {
            ready = value
        }
    }
}
