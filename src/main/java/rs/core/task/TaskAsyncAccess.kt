package rs.core.task

import action.Action

/**
 * Readiness that rests on a task: ready once the task given by [getTask] has finished. The task is
 * asked for on each use, so it may be created lazily by its owner.
 */
class TaskAsyncAccess(private val getTask: () -> RsTask?) {
    val isReady: Boolean
        get() = task()?.isFinished == true

    fun task(): RsTask? = getTask()

    /** Runs [action] now when the task has finished, else once it finishes. */
    fun runWhenReady(action: Action) {
        val task = checkNotNull(task())
        if (task.isFinished) {
            action.run()
            return
        }
        task.onFinishSignal.addOnce { _: Any? -> action.run() }
    }
}
