package commentmodel

import android.os.Handler
import android.os.Looper

/** Runs [work] (a blocking call of the comment client) off the main thread, then [done] with its result on it. */
internal fun <T> inBackground(work: () -> T, done: (T?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    Thread {
        val result = try {
            work()
        } catch (e: Exception) {
            rs.core.log("Comments", "request failed: $e")
            null
        }
        main.post { done(result) }
    }.start()
}
