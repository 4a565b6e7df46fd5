// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a purchase of a subscription.
package ru.rustore.sdk.pay.model

import java.util.Date

data class SubscriptionPurchase(
    override val purchaseId: PurchaseId,
    override val orderId: OrderId?,
    override val status: SubscriptionPurchaseStatus,
    override val purchaseTime: Date?,
    val productId: ProductId,
) : Purchase
