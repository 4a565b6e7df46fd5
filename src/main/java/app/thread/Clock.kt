package app.thread

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.core.thread.ThreadController
import java.util.concurrent.ConcurrentHashMap

/** Thread access: the controller of the calling thread, and the scope for background work. */
object Clock {
    private val controllers = ConcurrentHashMap<Looper, ThreadController>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The calling thread's controller; a thread with no Looper is served by the main thread's. */
    val threadController: ThreadController
        get() {
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            return controllers.getOrPut(looper) { ThreadController(looper) }
        }

    fun getScope(): CoroutineScope = scope
}
