/*
 * Models payment outcomes as a sealed hierarchy with two branches, one for purchase results and
 * one for finish results, each split into success, cancellation and failure, so a when over either
 * branch is exhaustive without an else.
 */
package app.payment

import java.io.Serializable
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

sealed interface PurchaseOutcome : Serializable {
    sealed interface PurchaseResult : PurchaseOutcome {
        data class Success(val value: ApplicationPurchase) : PurchaseResult
        /**
         * Both identifiers are nullable, so a cancellation may be reported before any purchase id
         * or type exists.
         */
        data class Cancelled(val purchaseId: PurchaseId?, val purchaseType: PurchaseType?) : PurchaseResult
        /**
         * Only cause is required, so handlers must not assume any identifier is present.
         */
        data class Failure(
            val purchaseType: PurchaseType?,
            val purchaseId: PurchaseId?,
            val invoiceId: InvoiceId?,
            val cause: Throwable
        ) : PurchaseResult
    }

    sealed interface PurchaseFinishResult : PurchaseOutcome {
        data class Success(val value: InvoiceInfo) : PurchaseFinishResult
        data class Cancelled(val purchaseId: PurchaseId?,
                             val purchaseType: PurchaseType?,
                             val productType: ProductType?) : PurchaseFinishResult
        /**
         * Carries the widest context of any case, and every field except cause may be null.
         */
        data class Failure(
            val purchaseId: PurchaseId?,
            val invoiceId: InvoiceId?,
            val orderId: OrderId?,
            val quantity: Quantity?,
            val productId: ProductId?,
            val purchaseType: PurchaseType?,
            val productType: ProductType?,
            val sandbox: Boolean?,
            val cause: Throwable
        ) : PurchaseFinishResult
    }
}
