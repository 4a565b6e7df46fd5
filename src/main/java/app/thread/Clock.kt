package app.thread

import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.core.thread.ThreadController
import java.util.concurrent.ConcurrentHashMap

/** Thread access: the controller of the calling thread, the main and background threads, and the scope for background work. */
object Clock {
    private val controllers = ConcurrentHashMap<Looper, ThreadController>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The calling thread's controller; a thread with no Looper is served by the main thread's. */
    @JvmStatic
    val threadController: ThreadController
        get() = controllerOf(Looper.myLooper() ?: Looper.getMainLooper())

    /** The Android main (UI) thread. */
    @JvmStatic
    val mainThread: ThreadController
        get() = controllerOf(Looper.getMainLooper())

    /** The thread the model lives on, the main thread: the HUD's controls reach the model through it. */
    @JvmStatic
    val background: ThreadController
        get() = mainThread

    /** One thread with a Looper for file and network work kept off the main thread; started on first use. */
    @JvmStatic
    val io: ThreadController by lazy {
        val thread = HandlerThread("io")
        thread.start()
        controllerOf(thread.looper)
    }

    fun getScope(): CoroutineScope = scope

    @JvmStatic
    fun currentId(): Long = Thread.currentThread().id

    @JvmStatic
    fun threadName(): String = Thread.currentThread().name

    private fun controllerOf(looper: Looper): ThreadController =
        controllers.getOrPut(looper) { ThreadController(looper) }
}
