/*
 * Turns a payment-extras response DTO into PaymentExtras. Each payment method and the default
 * method go through PaymentMethodMapper. The optional discount goes through the dependencies'
 * discountResponseMapper.
 */
package app.payment

import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class PaymentExtrasMapper(
    private val self: PaymentDependencies
) : (PaymentExtrasResponseDto) -> PaymentExtras {
    override fun invoke(dto: PaymentExtrasResponseDto): PaymentExtras {
        val paymentMethods = dto.methods.items.map(PaymentMethodMapper::map)
        // An empty method list is rejected. The same exception is logged as non-fatal and then
        // thrown to the caller.
        if (paymentMethods.isEmpty()) {
            val exception = RuStorePaymentException.RuStorePaymentCommonException("Empty payment methods")
            with(self) { nonFatalExceptionLogger.w(throwable = exception) }
            throw exception
        }

        val method = dto.methods.defaultMethod?.let(PaymentMethodMapper::map)
        val discount = dto.discount?.let(self.discountResponseMapper::map)

        return PaymentExtras(
            methods = paymentMethods,
            defaultMethod = method,
            discount = discount
        )
    }
}
