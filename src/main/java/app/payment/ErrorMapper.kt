package app.payment

/**
 * Converts an error through the owner's mapper, read on each call.
 */
internal class ErrorMapper(private val owner: PaymentInteractor) : (Throwable) -> Throwable {

	override fun invoke(exception: Throwable): Throwable {
		return owner.errorMapper.map(exception)
	}

	/** A request of the payment server: its path under the base URL and the analytics parameters sent with it. */
	data class RequestConfig(val path: String, val analyticsParams: Map<String, String>)
}
