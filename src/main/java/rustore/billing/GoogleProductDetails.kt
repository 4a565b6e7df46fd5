package rustore.billing

import app.billing2.ProductDetailsInfo
import com.android.billingclient.api.ProductDetails

/**
 * Play's ProductDetails seen as the app's ProductDetailsInfo; details() gives the Play object for
 * the purchase flow.
 */
class GoogleProductDetails(private val details: ProductDetails) : ProductDetailsInfo {
    override val productId: String get() = details.productId
    override val offers: List<ProductDetails.SubscriptionOfferDetails>? get() = details.subscriptionOfferDetails

    fun details(): ProductDetails = details

    override fun toString(): String = details.toString()
}
