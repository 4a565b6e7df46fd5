/*
 * The returned object is the observer itself. Its disposed flag both cancels upstream and lets at
 * most one callback run.
 */
package reactive.single

import app.scheduling.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Subscribes to upstream with the two callbacks; the returned disposable cancels upstream, and
 * after it neither callback is called.
 */
fun subscribeBy(
    upstream: Single,
    onError: (Throwable) -> Unit,
    onSuccess: (Any?) -> Unit,
): Disposable {
    val observer = object : SingleObserver, Disposable {
        private val disposed = AtomicBoolean(false)
        private val upstreamDisposable = AtomicReference<Disposable?>(null)

        override fun isDisposed(): Boolean = disposed.get()

        override fun dispose() {
            if (disposed.compareAndSet(false, true)) {
                upstreamDisposable.getAndSet(null)?.dispose()
            }
        }

        override fun onSubscribe(d: Disposable) {
            // Only the first disposable is kept; a second onSubscribe is ignored.
            upstreamDisposable.compareAndSet(null, d)
            // A dispose that came before onSubscribe cancels the upstream as soon as it arrives.
            if (isDisposed()) {
                upstreamDisposable.getAndSet(null)?.dispose()
            }
        }

        override fun onSuccess(value: Any?) {
            // The flag is set before the callback, so a dispose() afterwards does not cancel
            // anything.
            if (disposed.compareAndSet(false, true)) {
                onSuccess.invoke(value)
            }
        }

        override fun onError(e: Throwable) {
            if (disposed.compareAndSet(false, true)) {
                onError.invoke(e)
            }
        }
    }
    upstream.subscribe(observer)
    return observer
}
