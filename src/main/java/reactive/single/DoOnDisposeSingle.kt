/*
 * Wraps a Single so that a callback runs when the subscriber disposes before upstream has
 * delivered a result. Each subscription creates one inner object that both observes upstream and
 * is the Disposable handed downstream. Its disposed flag is shared by dispose, onSuccess and
 * onError. Whichever call flips the flag first acts, and the others do nothing, so onDispose runs
 * at most once.
 */
package reactive.single

import app.scheduling.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class DoOnDisposeSingle(
    private val upstream: Single,
    private val onDispose: () -> Unit,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        upstream.subscribe(object : SingleObserver, Disposable {
            private val disposed = AtomicBoolean(false)
            private val upstreamDisposable = AtomicReference<Disposable?>(null)

            override fun isDisposed(): Boolean {
                return disposed.get()
            }

            override fun dispose() {
                if (disposed.compareAndSet(false, true)) {
                    val result = runCatching(onDispose)
                    val throwable = result.exceptionOrNull()
                    // If the callback throws, upstream is still disposed and the throwable is
                    // passed to downstream.onError.
                    if (throwable != null) {
                        upstreamDisposable.getAndSet(null)?.dispose()
                        downstream.onError(throwable)
                    }
                    if (result.isSuccess) {
                        upstreamDisposable.getAndSet(null)?.dispose()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                upstreamDisposable.compareAndSet(null, d)
                // Covers a dispose that arrived before onSubscribe, when there was no upstream
                // handle to release yet.
                if (isDisposed()) {
                    upstreamDisposable.getAndSet(null)?.dispose()
                }
                downstream.onSubscribe(this)
            }

            override fun onSuccess(value: Any?) {
                if (disposed.compareAndSet(false, true)) {
                    downstream.onSuccess(value)
                }
            }

            override fun onError(e: Throwable) {
                if (disposed.compareAndSet(false, true)) {
                    downstream.onError(e)
                }
            }
        })
    }
}
