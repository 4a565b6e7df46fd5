/*
 * Holds one product's data as received; price, promo image, description and subscription info may
 * be null.
 */
package app.payment

data class ProductDto(
    val productId: String,
    val type: String,
    val amountLabel: String,
    val price: Int?,
    val currency: String,
    val imageUrl: String,
    val promoImageUrl: String?,
    val title: String,
    val description: String?,
    val subscriptionInfo: SubscriptionInfoDto?,
)
