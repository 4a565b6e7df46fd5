package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background executor that work callbacks (task completion listeners) run on. */
class WorkExecutors private constructor() {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "work").apply { isDaemon = true }
    }

    fun getExecutor(): Executor = executor

    companion object {
        val instance = WorkExecutors()
    }
}
