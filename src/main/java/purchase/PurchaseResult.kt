package purchase

/** How a store purchase's transaction ended; a different thing from the payment sheet's payment.flow.FinishCode. */
enum class FinishCode {
    TransactionConsumed,
    TransactionAcknowledged,
    PurchasePending,
    PurchaseInvalidSignature,
    PurchaseUnhandledError,
    PurchaseLimitReached,
}

/** A finished purchase: consumed, acknowledged, or deferred for a later check. */
sealed interface PurchaseResult {
    val details: PurchaseDetails

    data class Consumed(override val details: PurchaseDetails) : PurchaseResult

    data class Acknowledged(override val details: PurchaseDetails) : PurchaseResult

    data class Deferred(override val details: PurchaseDetails) : PurchaseResult
}

/** What was bought: an invoice, or a product of the store, completed or deferred. */
sealed interface PurchaseDetails {
    val purchaseId: String?
    val invoiceId: String?

    sealed interface Invoice : PurchaseDetails {
        data class Completed(override val purchaseId: String?, override val invoiceId: String?) : Invoice

        data class Deferred(override val purchaseId: String?, val reason: String?, override val invoiceId: String?) : Invoice
    }

    sealed interface Product : PurchaseDetails {
        val productId: String?

        data class Completed(val value: String?, override val purchaseId: String?, override val productId: String?, override val invoiceId: String?) : Product

        data class Deferred(
            val orderId: String?,
            val reason: String?,
            override val purchaseId: String?,
            override val invoiceId: String?,
            val value: String?,
            override val productId: String?,
        ) : Product
    }
}
