package app.billing2

import billing.PricingPhase

/** A subscription's offer: its product and the pricing phases the user goes through. */
interface CouponsListDto {
    val productId: String

    fun phases(): List<PricingPhase>?
}
