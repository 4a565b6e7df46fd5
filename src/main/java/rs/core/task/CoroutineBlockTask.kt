package rs.core.task

import d4.N_2

/**
 * Runs the given block once as a ScopedTask in the given scope.
 */
class CoroutineBlockTask (
                        private val f: () -> Unit, scope1: N_2
) : ScopedTask(scope1) {

    override fun doRun(): Unit {
        f()
    }
}
