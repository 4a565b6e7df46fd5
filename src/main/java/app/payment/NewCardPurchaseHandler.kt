/*
 * Starts a new-card payment: it stores the purchase type, sets the new-card payment status, then
 * opens the new-card redirect through the owner's router.
 */
package app.payment

class NewCardPurchaseHandler(private val owner: PaymentMethodHandler) :
    (NewCardPayment) -> Unit {
    override fun invoke(purchaseWithNewCard: NewCardPayment) {
        owner.updateApplicationPurchaseTypeUseCase.execute(purchaseWithNewCard.purchaseType)
        owner.setPaymentTypeUseCase.execute(NewCardPaymentStatus)
        owner.router.openNewCardRedirect(purchaseWithNewCard.paymentUrl)
    }
}
