/*
 * Races the upstream result against a timer that starts when upstream calls onSubscribe. One inner
 * object observes upstream and is also the Disposable handed downstream. Its disposed flag is
 * shared by dispose, success, error and the timer's error, so only the first of these to flip the
 * flag takes effect. The winner clears the other side: a result cancels the timer, the timer
 * disposes upstream, and dispose cancels both.
 */
package reactive.single

import app.scheduling.Scheduler
import app.scheduling.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class TimeoutSingle(
    private val upstream: Single,
    private val timeout: Long,
    private val timeUnit: TimeUnit,
    private val dispatcher: Scheduler,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        upstream.subscribe(object : SingleObserver, Disposable {
            private val disposed = AtomicBoolean(false)
            private val upstreamDisposable = AtomicReference<Disposable?>(null)
            private val timeoutDisposable = AtomicReference<Disposable?>(null)

            override fun isDisposed(): Boolean {
                return disposed.get()
            }

            override fun dispose() {
                if (disposed.compareAndSet(false, true)) {
                    upstreamDisposable.getAndSet(null)?.dispose()
                    timeoutDisposable.getAndSet(null)?.dispose()
                }
            }

            override fun onSubscribe(d: Disposable) {
                upstreamDisposable.compareAndSet(null, d)
                // If downstream disposed before upstream subscribed, both handles are released at
                // once and no timer starts.
                if (disposed.get()) {
                    upstreamDisposable.getAndSet(null)?.dispose()
                    timeoutDisposable.getAndSet(null)?.dispose()
                } else {
                    val t = dispatcher.schedule(timeout, timeUnit) {
                        upstreamDisposable.getAndSet(null)?.dispose()
                        // The timeout goes through onError so the shared flag decides the race.
                        // For example, a timeout of 5 with SECONDS gives the message No value
                        // after timeout 5 SECONDS.
                        onError(TimeoutException("No value after timeout $timeout $timeUnit"))
                    }
                    // Any timer from an earlier onSubscribe is cancelled, so only one timer stays
                    // live.
                    timeoutDisposable.getAndSet(t)?.dispose()
                }
                downstream.onSubscribe(this)
            }

            override fun onSuccess(value: Any?) {
                if (disposed.compareAndSet(false, true)) {
                    timeoutDisposable.getAndSet(null)?.dispose()
                    downstream.onSuccess(value)
                }
            }

            override fun onError(e: Throwable) {
                if (disposed.compareAndSet(false, true)) {
                    timeoutDisposable.getAndSet(null)?.dispose()
                    downstream.onError(e)
                }
            }
        })
    }
}
