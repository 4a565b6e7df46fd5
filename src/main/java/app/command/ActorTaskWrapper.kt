package app.command

import rs.core.task.RsTask

/**
 * Command that runs an actor's load task and finishes when it does; a missing task finishes at once.
 * An actor's load task ends before the actor's own set-up, which the load posts to the landscape's
 * thread, so the command finishes after what is posted there.
 */
class ActorTaskWrapper(private val task: RsTask?) : Command() {
    override fun start() {
        val task = task
        if (task == null || task.isFinished) {
            finishAfterPosted()
            return
        }
        task.onFinishSignal.addOnce { _: Any? -> finishAfterPosted() }
        task.start()
    }

    private fun finishAfterPosted() {
        script.getLandscape().threadController.post { finish() }
    }
}
