/*
 * Maps any purchase details, even null, to a Cancelled result; a null input yields null purchaseId
 * and purchaseType.
 */
package app.payment

object ResultMapper : (PurchaseDetails?) -> PurchaseOutcome {
    override fun invoke(details: PurchaseDetails?): PurchaseOutcome {
        return PurchaseOutcome.PurchaseResult.Cancelled(
            purchaseId = details?.purchaseId,
            purchaseType = details?.purchaseType
        )
    }
}
