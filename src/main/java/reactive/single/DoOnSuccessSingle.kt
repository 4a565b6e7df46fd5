/*
 * Forwards every upstream signal unchanged except success, where the callback runs first.
 * Upstream's Disposable is handed straight through.
 */
package reactive.single

import app.scheduling.Disposable

internal class DoOnSuccessSingle(
    private val upstream: Single,
    private val onSuccess: (Any?) -> Unit,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        upstream.subscribe(object : SingleObserver {
            override fun onSubscribe(d: Disposable) {
                downstream.onSubscribe(d)
            }

            override fun onSuccess(value: Any?) {
                // If the callback throws, downstream gets onError with that throwable and never
                // sees the value.
                val result = runCatching { onSuccess(value) }
                if (result.isSuccess) {
                    downstream.onSuccess(value)
                }
                result.exceptionOrNull()?.let {
                    downstream.onError(it)
                }
            }

            override fun onError(e: Throwable) {
                downstream.onError(e)
            }
        })
    }
}
