/*
 * Starts a mobile-phone payment: it stores the purchase type, sets the phone payment status, then
 * routes to the payment URL, all through the owner.
 */
package app.payment

class MobilePhonePurchaseHandler(private val owner: PaymentMethodHandler) :
    (PaymentParams) -> Unit {
    override fun invoke(purchaseWithMobilePhone: PaymentParams) {
        owner.updateApplicationPurchaseTypeUseCase.execute(purchaseWithMobilePhone.purchaseType)
        owner.setPaymentTypeUseCase.execute(PhonePaymentStatus)
        owner.router.openRedirect(purchaseWithMobilePhone.paymentUrl)
    }
}
