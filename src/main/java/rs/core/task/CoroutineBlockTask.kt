/*
 * Runs a given block as the body of a ScopedTask in the given scope.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope

class CoroutineBlockTask (
                        private val f: () -> Unit, scope1: CoroutineScope
) : ScopedTask(scope1) {

    override fun doRun(): Unit {
        f()
    }
}
