package reactive.single

/**
 * [Single.fromBlock]: runs the block on subscribe and notifies with its return value, or with the
 * error it throws.
 */
internal class SingleFromBlock(
    private val source: () -> Any?,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        SingleCreate { emitter -> emitter.onSuccess(source()) }.subscribe(downstream)
    }
}
