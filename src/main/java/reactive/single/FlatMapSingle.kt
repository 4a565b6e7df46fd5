/*
 * The downstream receives the inner observer itself as its disposable. One atomic flag marks
 * disposal and also allows only one terminal call. The current reference holds the upstream's
 * disposable until the second Single subscribes, then that one's.
 */
package reactive.single

import app.scheduling.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Maps the upstream value to a second Single and notifies with that one's result; an exception of
 * the mapper goes downstream as the error. Dispose cancels whichever of the two is running.
 */
fun Single.flatMapSingle(mapper: (Any?) -> Single): Single = FlatMapSingle(this, mapper)

internal class FlatMapSingle(
    private val upstream: Single,
    private val mapper: (Any?) -> Single,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        upstream.subscribe(object : SingleObserver, Disposable {
            private val disposed = AtomicBoolean(false)
            // Disposing cancels whatever this holds at that moment: the upstream first, later the
            // mapped Single.
            private val current = AtomicReference<Disposable?>(null)

            override fun isDisposed(): Boolean = disposed.get()

            override fun dispose() {
                if (disposed.compareAndSet(false, true)) {
                    current.getAndSet(null)?.dispose()
                }
            }

            override fun onSubscribe(d: Disposable) {
                current.set(d)
                // Covers a dispose that happened before the disposable arrived: it is cancelled at
                // once.
                if (isDisposed()) {
                    current.getAndSet(null)?.dispose()
                }
                downstream.onSubscribe(this)
            }

            override fun onSuccess(value: Any?) {
                if (isDisposed()) return
                // A throwing mapper takes the same path as an upstream error.
                val next = runCatching { mapper(value) }.getOrElse {
                    onError(it)
                    return
                }
                next.subscribe(object : SingleObserver {
                    override fun onSubscribe(d: Disposable) {
                        current.set(d)
                        if (isDisposed()) {
                            current.getAndSet(null)?.dispose()
                        }
                    }

                    override fun onSuccess(value: Any?) {
                        // Setting the flag on delivery makes a later dispose() a no-op and blocks
                        // a second terminal call.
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

            override fun onError(e: Throwable) {
                if (disposed.compareAndSet(false, true)) {
                    downstream.onError(e)
                }
            }
        })
    }
}
