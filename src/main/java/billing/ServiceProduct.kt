package billing

/** A product as a billing service lists it, with its subscription offers. */
class ServiceProduct(val productId: String, val offerDetails: List<OfferDetail>?) {
    companion object {
        /** The first pricing phase of the first offer, or null. */
        fun firstPriceDetail(product: ServiceProduct): PriceDetail? =
            product.offerDetails?.firstOrNull()?.pricing?.phases?.firstOrNull()
    }
}

/** One offer of a product: its pricing phases, in the order they are billed. */
class OfferDetail(val pricing: Pricing) {
    class Pricing(val phases: List<PriceDetail>)
}

class PriceDetail(val formattedPrice: String, val priceMicros: Long, val currency: String)
