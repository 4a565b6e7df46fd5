/*
 * Passes a non-null payment method to the owner and ignores null.
 */
package app.payment

internal class ResultHandler(private val owner: PaymentFlow) : (PaymentMethod?) -> Unit {
    override fun invoke(order: PaymentMethod?) =
        order?.let(owner::handlePaymentMethod) ?: Unit
}
