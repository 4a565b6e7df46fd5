package rs.core.task

/**
 * Follows a task that others may share: starts it when nobody has, and finishes when it finishes,
 * with its error; at once when it has already finished. A watcher never starts it (it is started
 * elsewhere).
 */
class WrapperTask(val target: RsTask) : RsTask() {
    var watcher = false

    private val finishHandler: (TaskEvent) -> Unit = { onTargetFinish() }

    override fun doStart() {
        if (target.isFinished) {
            onTargetFinish()
            return
        }
        target.onFinishSignal.addOnce(finishHandler)
        if (!watcher && !target.isStarted) target.start()
    }

    override fun doCancel() {
        target.onFinishSignal.remove(finishHandler)
    }

    private fun onTargetFinish() {
        if (!isRunning) return
        val e = target.error
        if (e != null) errorFinish(e) else done()
    }
}
