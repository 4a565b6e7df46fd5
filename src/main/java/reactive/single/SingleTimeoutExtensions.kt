/*
 * Fails with TimeoutException if this Single gives no result within the timeout, timed on the
 * given dispatcher.
 */
package reactive.single

import app.scheduling.Scheduler
import app.scheduling.Schedulers
import java.util.concurrent.TimeUnit

fun Single.timeout(
    timeout: Long,
    timeUnit: TimeUnit,
    dispatcher: Scheduler = Schedulers.INSTANCE.primaryScheduler
): Single {
    return TimeoutSingle(this, timeout, timeUnit, dispatcher)
}
