/*
 * Maps a purchase finish code, with its ids, to a PurchaseResult. One function builds invoice
 * details, the other product details that also carry a product id and an optional value. Both use
 * the same split. TransactionConsumed and TransactionAcknowledged become Consumed and Acknowledged
 * results that wrap Completed details. The pending, invalid-signature, unhandled-error and
 * limit-reached codes all become a Deferred result.
 */
package app.ui

import purchase.FinishCode
import purchase.PurchaseDetails
import purchase.PurchaseResult

fun toPurchaseResult(finishCode: FinishCode, purchaseId: String, invoiceId: String): PurchaseResult {
    return when (finishCode) {
        FinishCode.TransactionConsumed -> {
            PurchaseResult.Consumed(
                PurchaseDetails.Invoice.Completed(purchaseId, invoiceId)
            )
        }
        FinishCode.TransactionAcknowledged -> {
            PurchaseResult.Acknowledged(
                PurchaseDetails.Invoice.Completed(purchaseId, invoiceId)
            )
        }
        // These four codes take the same path, so callers cannot tell them apart from the result.
        // The second Deferred argument is always null here.
        FinishCode.PurchasePending,
        FinishCode.PurchaseInvalidSignature,
        FinishCode.PurchaseUnhandledError,
        FinishCode.PurchaseLimitReached -> {
            PurchaseResult.Deferred(
                PurchaseDetails.Invoice.Deferred(purchaseId, null, invoiceId)
            )
        }
    }
}

fun toPurchaseResultWithProduct(
    finishCode: FinishCode, 
    value: String?, 
    purchaseId: String, 
    productId: String, 
    invoiceId: String
): PurchaseResult {
    return when (finishCode) {
        FinishCode.TransactionConsumed -> {
            PurchaseResult.Consumed(
                PurchaseDetails.Product.Completed(value, purchaseId, productId, invoiceId)
            )
        }
        FinishCode.TransactionAcknowledged -> {
            PurchaseResult.Acknowledged(
                PurchaseDetails.Product.Completed(value, purchaseId, productId, invoiceId)
            )
        }
        // The first two Deferred arguments are passed as null, and the value and productId
        // arguments come last, in a different order from Completed.
        FinishCode.PurchasePending,
        FinishCode.PurchaseInvalidSignature,
        FinishCode.PurchaseUnhandledError,
        FinishCode.PurchaseLimitReached -> {
            PurchaseResult.Deferred(
                PurchaseDetails.Product.Deferred(null, null, purchaseId, invoiceId, value, productId)
            )
        }
    }
}
