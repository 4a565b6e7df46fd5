/*
 * Exposes the presenter's new-card purchase as a no-argument function.
 */
package app.payment

class PurchaseWithNewCardAction(private val presenter: PaymentPresenter) : () -> Unit {
    override fun invoke() {
        presenter.purchaseWithNewCard()
    }
}
