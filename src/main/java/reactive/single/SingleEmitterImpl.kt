/*
 * Acts as both emitter and Disposable. A disposed flag lets only the first of onSuccess, onError
 * or dispose act. Each of them first takes and runs the stored cancellable block, so the block
 * runs at most once.
 */
package reactive.single

import app.scheduling.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class SingleEmitterImpl(
    private val downstream: SingleObserver,
) : SingleEmitter, Disposable {
    private val disposed = AtomicBoolean(false)
    private val onDispose = AtomicReference<(() -> Unit)?>(null)

    override fun setCancellable(block: () -> Unit) {
        if (!isDisposed()) {
            // A later call replaces an earlier block without running it.
            onDispose.set(block)
            // A dispose may run between the first check and the set and find no block. This
            // re-check catches that case, and compareAndSet lets only one side run the block.
            if (isDisposed() && onDispose.compareAndSet(block, null)) {
                block()
            }
        } else {
            block()
        }
    }

    override fun onSuccess(value: Any?) {
        if (disposed.compareAndSet(false, true)) {
            val onDispose = onDispose.getAndSet(null)
            onDispose?.invoke()
            downstream.onSuccess(value)
        }
    }

    override fun onError(error: Throwable) {
        if (disposed.compareAndSet(false, true)) {
            val onDispose = onDispose.getAndSet(null)
            onDispose?.invoke()
            downstream.onError(error)
        }
    }

    override fun isDisposed(): Boolean {
        return disposed.get()
    }

    override fun dispose() {
        if (disposed.compareAndSet(false, true)) {
            val onDispose = onDispose.getAndSet(null)
            onDispose?.invoke()
        }
    }
}
