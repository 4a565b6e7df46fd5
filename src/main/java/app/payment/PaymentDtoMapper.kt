/*
 * Converts a PaymentDto into a Payment through the owning interactor's paymentMapper.
 */
package app.payment

internal class PaymentDtoMapper(private val owner: PaymentInteractor) : (PaymentDto) -> Payment {

	override fun invoke(paymentDto: PaymentDto): Payment {
		return owner.paymentMapper.map(paymentDto)
	}
}
