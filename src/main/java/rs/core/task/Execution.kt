package rs.core.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.core.thread.ThreadController

/** What an Execution runs: the body in the scope, then onExecuted on the attached thread. */
abstract class ExecutionBody {
    abstract fun onExecutionBody()

    abstract fun onExecuted()
}

/** Runs a body once in a coroutine scope. */
class Execution(private val scope: CoroutineScope, private val body: ExecutionBody) {
    private var threadController: ThreadController? = null
    private var job: Job? = null

    fun attach(threadController: ThreadController) {
        this.threadController = threadController
    }

    fun start() {
        job = scope.launch {
            body.onExecutionBody()
            checkNotNull(threadController).runOn { body.onExecuted() }
        }
    }

    fun cancel() {
        job?.cancel()
    }
}
