package rs.core.task

/** Tells that a child task has started. */
class TaskStartedEvent(task: RsTask) : TaskEvent(TaskEvent.startEventName) {
    init {
        target = task
    }
}
