package rustore.billing

import app.billing2.SkuDetails
import ru.rustore.sdk.pay.model.Product

/**
 * A RuStore product seen as the app's SkuDetails. RuStore gives the price in minor units
 * (kopecks), so micros are the price times 10,000; RuStore products have no introductory price.
 */
class RuStoreSkuDetails(private val product: Product) : SkuDetails {
    override val sku: String get() = product.productId.value
    override val price: String get() = product.amountLabel
    override val priceAmountMicros: Long get() = (product.price ?: 0) * 10_000L
    override val currencyCode: String get() = product.currency
    override val introductoryPrice: String? get() = null
    override val introductoryPriceAmountMicros: Long get() = 0L

    override fun toString(): String = product.toString()
}
