package rs.core.file

import rs.core.task.RsTask
import rs.core.task.WrapperTask

/**
 * Keeps cache purges and cache downloads apart: the downloads filling the cache are registered
 * while they run, and a download started during a purge waits for it ([createWaitTask]).
 */
object CachePurger {
    private val downloads = LinkedHashSet<RsTask>()

    private var purge: RsTask? = null

    /** Registers a running download until it finishes. */
    fun registerTask(task: RsTask) {
        downloads.add(task)
        task.onFinishSignal.addOnce { _: Any? -> downloads.remove(task) }
    }

    /** A task that finishes with the running purge; null when no purge runs. */
    fun createWaitTask(): RsTask? {
        val p = purge ?: return null
        if (!p.isRunning) return null
        return WrapperTask(p).also { it.watcher = true }
    }
}
