package app.payment

/**
 * Converts an error through the owner's mapper, read on each call.
 */
internal class ErrorMapper(private val owner: PaymentInteractor) : (Throwable) -> Throwable {

	override fun invoke(exception: Throwable): Throwable {
		return owner.errorMapper.map(exception)
	}
}
