// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the result of a completed product purchase.
package ru.rustore.sdk.pay.model

data class ProductPurchaseResult(
    val orderId: OrderId?,
    val productId: ProductId,
    val purchaseId: PurchaseId,
)
