package reactive

import app.scheduling.Disposable
import app.scheduling.FlagDisposable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A call that runs when it is subscribed and delivers one value or one error (Rx-like, as the
 * payment sheet's use cases return them). Nothing is delivered once the subscription is disposed.
 */
class AsyncCall<T> private constructor(private val start: (Sink<T>) -> Unit) {

    /** Receives a call's outcome: a handler overrides the side it handles. */
    interface Observer<in T> {
        fun onSuccess(value: T) {}

        fun onError(error: Throwable) {}
    }

    private class Sink<T>(val disposable: Disposable, val success: (T) -> Unit, val error: (Throwable) -> Unit)

    /** Runs the call; both observers get its outcome, in their order. */
    fun subscribe(first: Observer<T>, second: Observer<T>): Disposable {
        val disposable = FlagDisposable()
        start(Sink(disposable, { if (!disposable.isDisposed) { first.onSuccess(it); second.onSuccess(it) } },
            { if (!disposable.isDisposed) { first.onError(it); second.onError(it) } }))
        return disposable
    }

    /** The call runs on [executor]. */
    fun subscribeOn(executor: Executor) = AsyncCall<T> { sink -> executor.execute { start(sink) } }

    /** The outcome is delivered on [executor]. */
    fun observeOn(executor: Executor) = AsyncCall<T> { sink ->
        start(Sink(sink.disposable, { executor.execute { sink.success(it) } }, { executor.execute { sink.error(it) } }))
    }

    /** On success the call [next] makes from the value runs, and its outcome is delivered. */
    fun <R> flatMap(next: (T) -> AsyncCall<R>) = AsyncCall<R> { sink ->
        start(Sink(sink.disposable, { value -> runCatching { next(value) }.fold({ it.start(sink) }, sink.error) }, sink.error))
    }

    fun <R> map(mapper: (T) -> R) = flatMap { just(mapper(it)) }

    /** On error the call [fallback] makes from the error runs in its place. */
    fun onErrorResumeNext(fallback: (Throwable) -> AsyncCall<T>) = AsyncCall<T> { sink ->
        start(Sink(sink.disposable, sink.success, { error -> runCatching { fallback(error) }.fold({ it.start(sink) }, sink.error) }))
    }

    /** The outcome is delivered [millis] ms later. */
    fun delay(millis: Long) = AsyncCall<T> { sink ->
        start(Sink(sink.disposable, { timer.schedule({ sink.success(it) }, millis, TimeUnit.MILLISECONDS) },
            { timer.schedule({ sink.error(it) }, millis, TimeUnit.MILLISECONDS) }))
    }

    companion object {
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "AsyncCall-delay").apply { isDaemon = true } }

        /** A call whose value is what [block] returns, or whose error is what it throws. */
        fun <T> from(block: () -> T) = AsyncCall<T> { sink -> runCatching(block).fold(sink.success, sink.error) }

        fun <T> fromCallable(block: () -> T) = from(block)

        fun <T> just(value: T) = AsyncCall<T> { it.success(value) }

        fun <T> error(error: Throwable) = AsyncCall<T> { it.error(error) }
    }
}

/** The static forms in which the payment sheet's files chain calls. */
object AsyncCallSubscribe {
    fun <T> subscribe(call: AsyncCall<T>, first: AsyncCall.Observer<T>, second: AsyncCall.Observer<T>) = call.subscribe(first, second)
}

object AsyncCallObserveOn {
    fun <T> observeOn(call: AsyncCall<T>, executor: Executor) = call.observeOn(executor)
}

object AsyncCallFlatMap {
    fun <T, R> flatMap(call: AsyncCall<T>, next: (T) -> AsyncCall<R>) = call.flatMap(next)
}

object AsyncCallDelay {
    fun <T> delay(call: AsyncCall<T>, millis: Long) = call.delay(millis)
}
