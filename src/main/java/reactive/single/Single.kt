package reactive.single

/**
 * Simplified version of RxJava's Single.
 * Upstream can invoke either onSuccess or onError.
 * If one of callbacks is called from downstream then upstream should not call any methods of downstream anymore.
 * There are several fixes for possible unexpected behaviour:
 * - Thread safety
 * - Prevent calling downstream methods with eventual callbacks on upstream classes
 * - Call cancellable callback on dispose only once
 * If callback throws exception then onError will be called.
 */
abstract class Single internal constructor() {
    abstract fun subscribe(downstream: SingleObserver)

    companion object {
        // Errors thrown by source are delivered through onError.
        fun create(source: (SingleEmitter) -> Unit): Single = SingleCreate(source)

        // Runs source and notifies with its return value.
        fun fromBlock(source: () -> Any?): Single =
            SingleFromBlock(source)
    }
}
