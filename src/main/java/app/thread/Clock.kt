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
    @get:JvmName("currentThreadController")
    val threadController: ThreadController
        get() = controllerOf(Looper.myLooper() ?: Looper.getMainLooper())

    /** The Android main (UI) thread. */
    @JvmStatic
    @get:JvmName("mainThreadController")
    val mainThread: ThreadController
        get() = controllerOf(Looper.getMainLooper())

    /** The thread the model lives on, the main thread: the HUD's controls reach the model through it. */
    @JvmStatic
    val background: ThreadController
        get() = mainThread

    /** A price of [micros] millionths of [currency]'s unit (an ISO code), formatted for the locale, e.g. "$1.99". */
    @JvmStatic
    fun formatPrice(currency: String, micros: Long): String {
        val format = java.text.NumberFormat.getCurrencyInstance()
        try {
            format.currency = java.util.Currency.getInstance(currency)
        } catch (e: IllegalArgumentException) {
            // an unknown code: the locale's currency sign
        }
        return format.format(micros / 1_000_000.0)
    }

    private var ioThread: HandlerThread? = null

    /**
     * One thread with a Looper for file and network work kept off the main thread; started on first
     * use, and again when its Looper has quit (a host may quit the background Loopers).
     */
    @JvmStatic
    val io: ThreadController
        @Synchronized get() {
            var thread = ioThread
            if (thread == null || !thread.isAlive) {
                thread = HandlerThread("io")
                thread.start()
                ioThread = thread
            }
            return controllerOf(thread.looper)
        }

    fun getScope(): CoroutineScope = scope

    /** The worker scope ([getScope]). */
    fun get(): CoroutineScope = scope

    /** The main thread's controller, as a call. */
    @JvmStatic
    fun mainThread(): ThreadController = mainThread

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentId(): Long = Thread.currentThread().id

    @JvmStatic
    fun threadName(): String = Thread.currentThread().name

    private fun controllerOf(looper: Looper): ThreadController =
        controllers.getOrPut(looper) { ThreadController(looper) }

    /** The calling thread's controller (callers' call form of threadController). */
    @JvmStatic
    fun getThreadController(): ThreadController = threadController

    /** The main thread's controller (callers' call form of mainThread). */
    @JvmStatic
    fun getMainThread(): ThreadController = mainThread

    /** The scope background work runs in, as the worker tasks name it. */
    @JvmStatic
    val workerThreadController: CoroutineScope
        get() = scope
}
