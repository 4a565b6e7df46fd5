package reactive.single

/**
 * Handed to the source of [Single.create]: the first onSuccess or onError wins, and the
 * cancellable runs once when the emitter finishes or is disposed.
 */
interface SingleEmitter {
    fun setCancellable(block: () -> Unit)

    fun onSuccess(value: Any?)

    fun onError(error: Throwable)
}
