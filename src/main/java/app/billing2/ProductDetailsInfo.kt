/*
 * Gives a product id with its subscription offers, and finds the first pricing phase of the first
 * offer, which is null when either list is missing or empty.
 */
package app.billing2

import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

interface ProductDetailsInfo {
    val productId: String
    val offers: List<SubscriptionOfferDetails>?

    companion object {
        fun findFirstPricingPhase(productDetails: ProductDetailsInfo): PricingPhase? =
            productDetails.offers?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()
    }
}
