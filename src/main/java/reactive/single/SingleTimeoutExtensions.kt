package reactive.single

import concurrency.Dispatcher
import concurrency.Dispatchers
import java.util.concurrent.TimeUnit

/**
 * Defaults to the default dispatcher for scheduling the timeout.
 */
fun Single.timeout(
    timeout: Long,
    timeUnit: TimeUnit,
    dispatcher: Dispatcher = Dispatchers.defaultDispatcher()
): Single {
    return TimeoutSingle(this, timeout, timeUnit, dispatcher)
}
