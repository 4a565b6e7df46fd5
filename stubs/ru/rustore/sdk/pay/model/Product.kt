// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a product as the store lists it: id, type, price in minor units, currency and the price label.
package ru.rustore.sdk.pay.model

data class Product(
    val productId: ProductId,
    val type: ProductType,
    val price: Int?,
    val currency: String,
    val amountLabel: String,
)
