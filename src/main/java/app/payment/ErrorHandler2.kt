package app.payment

/**
 * Forwards each error to the stored callback.
 */
internal class ErrorHandler2(private val handler: ThrowableCallback) : (Throwable) -> Unit {

	override fun invoke(error: Throwable) {
		handler(error)
	}

	/** Where the signature check reports a mismatch. */
	val logger: ThrowableCallback get() = handler
}
