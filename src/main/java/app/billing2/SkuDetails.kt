package app.billing2

/**
 * A store product as the subscription screens show it: id, price text, price in micros, currency
 * and the introductory price.
 */
interface SkuDetails {
    val sku: String
    val price: String
    val priceAmountMicros: Long
    /** The ISO code of the price's currency; an implementation gives it under one of the two names. */
    val currencyCode: String get() = currency
    val currency: String get() = currencyCode
    val introductoryPrice: String?
    val introductoryPriceAmountMicros: Long
}
