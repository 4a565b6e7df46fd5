package reactive.single

import app.scheduling.Scheduler
import app.scheduling.Schedulers
import app.scheduling.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Notifies successfully in a given amount of time.
 * If upstream notifies with error then will notify with error.
 * If disposed then will cancel the upstream.
 */
fun Single.delay(
    time: Long,
    dispatcher: Scheduler = Schedulers.INSTANCE.primaryScheduler,
): Single =
    flatMapSingle { result ->
        val task = AtomicReference<Disposable?>(null)
        val disposed = AtomicBoolean(false)
        // time is always in milliseconds; the scheduled task is cancelled if the result is
        // disposed before it fires.
        Single.create { emitter ->
            val scheduled = dispatcher.schedule(
                time,
                TimeUnit.MILLISECONDS,
            ) { emitter.onSuccess(result) }
            task.set(scheduled)
            if (disposed.get()) task.getAndSet(null)?.dispose()
        }
            .doOnDispose {
                // task is null if dispose comes before the create block has run; the create block then cancels it.
                disposed.set(true)
                task.getAndSet(null)?.dispose()
            }
    }
