/*
 * Passes each payment failure to the owner's sheet to be shown as an error.
 */
package app.payment

class PurchaseErrorHandler(private val owner: PaymentFlow) : (PaymentFailure) -> Unit {
    override fun invoke(error: PaymentFailure) {
        owner.sheet.showError(error)
    }
}
