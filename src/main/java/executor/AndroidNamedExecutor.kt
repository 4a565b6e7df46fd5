package executor

import android.os.Handler
import android.os.HandlerThread
import concurrent.NamedExecutor

/** A NamedExecutor on an Android HandlerThread of that name, started when created. */
class AndroidNamedExecutor(name: String) : NamedExecutor(name) {
    private val thread = HandlerThread(name).also { it.start() }
    private val handler = Handler(thread.looper)

    override fun execute(block: Runnable) {
        handler.post(block)
    }
}
