/*
 * Subscribes and blocks the calling thread on a latch until either callback stores its Result,
 * then returns that Result.
 */
package reactive.single

import java.util.concurrent.CountDownLatch

fun Single.blockingGet(): Result<Any?> {
    var result: Result<Any?>? = null
    val doneCallbackFinished = CountDownLatch(1)
    val disposable = subscribeBy(
        upstream = this,
        onError = {
            result = Result.failure(it)
            doneCallbackFinished.countDown()
        },
        onSuccess = {
            result = Result.success(it)
            doneCallbackFinished.countDown()
        },
    )
    try {
        doneCallbackFinished.await()
    } finally {
        // The subscription is disposed even if await is interrupted.
        disposable.dispose()
    }
    return requireNotNull(result)
}
