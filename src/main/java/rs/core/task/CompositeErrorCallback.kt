/*
 * Relays the answer to a composite's error event back to the child's error event: a cleared error
 * also clears the composite's error, then the child event's finish callback runs on the child
 * task's thread.
 */
package rs.core.task

class CompositeErrorCallback(
    private val composite: CompositeTask,
    private val childTask: RsTask,
    private val parentEvent: TaskEvent
) : TaskEvent.TaskCallback {

    override fun onResult(errorWasClear: Boolean, isDone: Boolean) {
        if (errorWasClear) {
            composite.error = null
        }

        // Reads errorWasClear and isDone unchanged, so the child sees the same outcome the
        // composite's handlers reported.
        childTask.threadController.runOn {
            notifyCallback(parentEvent, errorWasClear, isDone)
        }
    }

    private fun notifyCallback(
        parentEvent: TaskEvent,
        errorWasClear: Boolean,
        isDone: Boolean
    ) {
        val callback = parentEvent.finishCallback
            ?: throw IllegalStateException("Required value was null.")

        callback.onResult(errorWasClear, isDone)
    }
}
