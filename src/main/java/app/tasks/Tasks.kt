/*
 * Suspends a coroutine until a Play services Task finishes. It returns the task's result, rethrows
 * its exception, or raises cancellation when the task was cancelled.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Return task result when it is completed. Will throw underlying task exception if task is failed
 */
suspend fun <T> Task<T>.await(): T = await(null)

private suspend fun <T> Task<T>.await(source: CancellationTokenSource?): T = when {
    this.isComplete -> {
        // Fast path if already complete
        val e = exception
        // The exception is checked before cancellation, so a failed task throws its own error.
        when {
            e != null -> throw e
            isCanceled -> throw CancellationException("Task $this was cancelled normally.")
            else -> result
        }
    }
    else -> suspendCancellableCoroutine { cont ->
        addOnCompleteListener(DirectExecutor, object : OnCompleteListener<T> {
            override fun onComplete(t: Task<T>) {
                val e = t.exception
                if (e == null) {
                    // A cancelled task cancels the waiting coroutine, which then ends with a
                    // CancellationException.
                    if (t.isCanceled) cont.cancel() else cont.resume(t.result)
                } else {
                    cont.resumeWithException(e)
                }
            }
        })

        // When a source is given, cancelling the coroutine also cancels the task through that
        // source. The public await passes null, so there the task keeps running.
        source?.let { src -> cont.invokeOnCancellation { src.cancel() } }
    }
}
