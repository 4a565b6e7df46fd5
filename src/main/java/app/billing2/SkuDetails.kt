package app.billing2

/**
 * A store product as the subscription screens show it: id, price text, price in micros, currency
 * and the introductory price.
 */
interface SkuDetails {
    val sku: String
    val price: String
    val priceAmountMicros: Long
    val currencyCode: String
    val introductoryPrice: String?
    val introductoryPriceAmountMicros: Long
}
