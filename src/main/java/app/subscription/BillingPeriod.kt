package app.subscription

/** What a subscription variant offers: a billing period, or one of the picker's special choices. */
enum class BillingPeriod {
    MONTH,
    YEAR,
    LIFETIME,
    TEMPORARY_UNLIMITED,
    BACK_TO_FREE,
    UNLOCK_FOR_COUPON
}
