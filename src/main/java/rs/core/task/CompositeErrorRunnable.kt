/*
 * Completion action of a composite's error event: it copies the event's flag onto the child's
 * error event and then releases the async response the composite reserved, on the child task's
 * thread.
 */
package rs.core.task

import action.Action

class CompositeErrorRunnable(
    private val errorEvent: TaskEvent,
    private val childTask: RsTask,
    private val parentEvent: TaskEvent
) : Action {

    override fun run() {
        // Read now, before the hop to the child thread, so the flag seen is the one set when
        // completion ran.
        val flag = errorEvent.isFlagged
        childTask.threadController.runOn {
            completeAction(flag, parentEvent)
        }
    }

    private fun completeAction(flag: Boolean, parentEvent: TaskEvent?) {
        if (flag) {
            parentEvent?.flag()
        }
        parentEvent?.onAsyncResponseDone()
    }
}
