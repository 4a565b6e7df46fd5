package rustore.billing

import app.billing2.CouponsListDto
import billing.PricingPhase
import app.billing2.ProductDetailsInfo
import com.android.billingclient.api.ProductDetails.RecurrenceMode
import com.android.billingclient.api.ProductDetails

/**
 * Play's ProductDetails seen as the app's ProductDetailsInfo; details() gives the Play object for
 * the purchase flow. As an offer (CouponsListDto), its phases are those of its first offer; a phase
 * that does not recur forever is "intro".
 */
class GoogleProductDetails(private val details: ProductDetails) : ProductDetailsInfo, CouponsListDto {
    override val productId: String get() = details.productId
    override val offers: List<ProductDetails.SubscriptionOfferDetails>? get() = details.subscriptionOfferDetails

    fun details(): ProductDetails = details

    override fun phases(): List<PricingPhase>? =
        details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.map { phase ->
            PricingPhase { if (phase.recurrenceMode == RecurrenceMode.INFINITE_RECURRING) "regular" else "intro" }
        }

    override fun toString(): String = details.toString()
}
