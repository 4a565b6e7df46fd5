package cover

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext

/** Contexts of the program's coroutines: [base] logs what a coroutine throws instead of ending the program. */
object CoroutineContexts {
    val base: CoroutineContext = CoroutineExceptionHandler { _, e -> errors.ErrorReporter.report(e) }
}
