package reactive.single

import app.scheduling.Disposable

/**
 * Downstream of a [Single]: gets its disposable first, then at most one of onSuccess or onError.
 */
interface SingleObserver {
    fun onSubscribe(d: Disposable)

    fun onSuccess(value: Any?)

    fun onError(e: Throwable)
}
