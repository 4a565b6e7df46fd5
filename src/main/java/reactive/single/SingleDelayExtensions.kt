package reactive.single

import app.scheduling.Scheduler
import app.scheduling.Schedulers
import app.scheduling.Disposable
import java.util.concurrent.TimeUnit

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
        var task: Disposable? = null
        // time is always in milliseconds; the scheduled task is cancelled if the result is
        // disposed before it fires.
        Single.create { emitter ->
            task = dispatcher.schedule(
                time,
                TimeUnit.MILLISECONDS,
            ) { emitter.onSuccess(result) }
        }
            .doOnDispose {
                // task is null if dispose comes before the create block has run.
                task?.dispose()
            }
    }
