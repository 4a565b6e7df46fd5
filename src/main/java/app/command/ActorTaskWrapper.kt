package app.command

import rs.core.task.RsTask

/** Command that runs an actor's load task and finishes when it does; a missing task finishes at once. */
class ActorTaskWrapper(private val task: RsTask?) : Command() {
    override fun start() {
        val task = task
        if (task == null || task.isFinished) {
            finish()
            return
        }
        task.onFinishSignal.addOnce { _: Any? -> finish() }
        task.start()
    }
}
