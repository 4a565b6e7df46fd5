package app.payment

/**
 * Converts an error through the owner's mapper, read on each call.
 */
class ErrorMapper(private val owner: PaymentInteractor) : (Throwable) -> Throwable {

	override fun invoke(exception: Throwable): Throwable {
		return owner.errorMapper.map(exception)
	}

	/** A request of the payment server: its path under the base URL and the analytics parameters sent with it. */
	data class RequestConfig(val path: String, val analyticsParams: Map<String, String>)

	companion object {
		/** An error's type as analytics events report it: the name of its class. */
		fun errorType(error: Throwable): String = error.javaClass.simpleName

		/** A product type as the payment's analytics name it. */
		fun toRustorePayment(productType: ru.rustore.sdk.pay.model.ProductType) = PurchaseTypeMapper.map(productType)
	}
}
