/*
 * Reports a purchase result to the listener currently held in the view model's state. It passes
 * the mapped product type, invoice id and purchase id, and each is null when the purchase is null.
 */
package app.payment

internal class PurchaseResultHandler(private val self: PurchaseViewModel) : (InvoiceInfo?) -> Unit {
    override fun invoke(purchase: InvoiceInfo?) {
        val listener = self.state.purchaseListener.value
        listener.onPurchaseResult(
            productType = purchase?.productType?.map(),
            invoiceId = purchase?.invoiceId,
            purchaseId = purchase?.purchaseId,
        )
    }
}
