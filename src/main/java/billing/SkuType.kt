package billing

/** The kind of product a purchase is for: a subscription, or a one-time (lifetime) purchase. */
object SkuType {
    const val SUBS = "subs"
    const val SUBS_NONE = "inapp"
}
