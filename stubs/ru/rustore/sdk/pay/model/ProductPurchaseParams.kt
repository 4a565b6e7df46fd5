// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the parameters of a product purchase.
package ru.rustore.sdk.pay.model

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity? = null,
    val orderId: OrderId? = null,
    val developerPayload: DeveloperPayload? = null,
    val appUserId: AppUserId? = null,
    val appUserEmail: AppUserEmail? = null,
)
