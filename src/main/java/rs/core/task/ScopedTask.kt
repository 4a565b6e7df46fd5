/*
 * Runs doRun inside an Execution bound to a coroutine scope and this task's thread, then finishes
 * the task from onExecuted once the body returns. Errors reported while the body is still running
 * are held and applied once it has run, and automatic finish calls done at most once unless done
 * was already called. Cancel cancels the execution; retry clears the flags and starts a new one.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import rs.core.RsError

abstract class ScopedTask(
    val scope: CoroutineScope
) : RsTask() {

    /**
     * Replaced on each start and retry, and used by doCancel.
     */
    lateinit var execution: Execution
    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    private var wasExecuted = false
    /**
     * When false, the task does not finish after doRun returns and must be finished explicitly.
     */
    var isAutoFinish: Boolean = true

    override fun doStart() {
        startExecution()
    }

    private fun startExecution() {
        threadController.checkThread()
        execution = Execution(scope, object : ExecutionBody() {
            override fun onExecutionBody() {
                invokeDoRun()
            }

            override fun onExecuted() {
                wasExecuted = true
                // A cancelled task ignores both the held error and automatic finish.
                if (isCancelled) return

                pendingError?.let {
                    // Calls RsTask's errorFinish directly, skipping this class's override.
                    super@ScopedTask.errorFinish(it)
                    return
                }

                if (isAutoFinish) {
                    threadController.runOn {
                        // Skipped when done was already called, so the task finishes only once.
                        if (!wasDoneCalled) {
                            wasDoneCalled = true
                            this@ScopedTask.done()
                        }
                    }
                }
            }
        })

        execution.attach(threadController)
        execution.start()
    }

    override fun doCancel() {
        threadController.checkThread()
        execution.cancel()
    }

    override fun doRetry(isRetry: Boolean) {
        pendingError = null
        wasDoneCalled = false
        wasExecuted = false
        startExecution()
    }

    override fun done() {
        threadController.runOn {
            // Set before finishing so that a later onExecuted does not call done a second time.
            wasDoneCalled = true
            super.done()
        }
    }

    /**
     * While the body is still running, the error is stored and applied in onExecuted rather
     * than finishing the task now.
     */
    override fun errorFinish(error: RsError) {
        // Once the body has run, or the task is already finished, the error is passed on at once.
        if (isFinished || wasExecuted) {
            super.errorFinish(error)
        } else {
            pendingError = error
        }
    }

    open fun doRun() {
    }

    private fun invokeDoRun() {
        doRun()
    }
}
