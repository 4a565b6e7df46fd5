package rs.core.task

/**
 * Limits the number of concurrent tasks inside of a CompositeTask.  Tasks must be added with
 * `submit` to be throttled.
 */
class ThrottledTaskGroup(private val maxConcurrent: Int) : CompositeTask() {

	private val pendingTasks = ArrayList<RsTask>()

	fun submit(task: RsTask) {
		threadController.checkThread()

		// Tasks beyond maxConcurrent are queued in order; each child that finishes lets exactly
		// one queued task in, oldest first.
		if (children.size < maxConcurrent) {
			add(task, false)
		} else {
			pendingTasks.add(task)
		}
	}

	override fun doChildFinish(childTask: RsTask) {
		if (pendingTasks.isEmpty()) {
			return
		}
		add(pendingTasks.removeAt(0), false)
	}
}
