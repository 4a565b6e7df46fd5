package dispatcher

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Where the payment sheet's calls run and deliver: the main thread, or a pool for blocking I/O. */
object DispatcherProvider {
    private val io = Executors.newCachedThreadPool { Thread(it, "payment-io").apply { isDaemon = true } }

    fun main(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun io(): Executor = io
}
