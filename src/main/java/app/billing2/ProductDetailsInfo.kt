package app.billing2

interface ProductDetailsInfo {
    val productId: String
    val offers: List<OfferDetails>?

    companion object {
        // Looks only at the first offer's first pricing phase. Returns null if any step is null or
        // empty.
        fun findFirstPricingPhase(productDetails: ProductDetailsInfo): PaymentClient? =
            productDetails.offers?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()
    }
}
