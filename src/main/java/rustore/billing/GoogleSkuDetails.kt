package rustore.billing

import app.billing2.SkuDetails

/**
 * Play's SkuDetails seen as the app's SkuDetails; details() gives the Play object for the purchase
 * flow.
 */
class GoogleSkuDetails(private val details: com.android.billingclient.api.SkuDetails) : SkuDetails {
    override val sku: String get() = details.sku
    override val price: String get() = details.price
    override val priceAmountMicros: Long get() = details.priceAmountMicros
    override val currencyCode: String get() = details.priceCurrencyCode
    override val introductoryPrice: String? get() = details.introductoryPrice
    override val introductoryPriceAmountMicros: Long get() = details.introductoryPriceAmountMicros

    fun details(): com.android.billingclient.api.SkuDetails = details

    override fun toString(): String = details.toString()
}
