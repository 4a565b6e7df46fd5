package billing

/** One pricing phase of an offer; paymentMode is "intro" for an introductory phase. */
fun interface PricingPhase {
    fun paymentMode(): String
}
