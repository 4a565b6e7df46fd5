/*
 * Carries a coupon repository that only this module can construct or read.
 */
package app.payment

class DiscountRepositoryHolder internal constructor(
    internal val discountRepository: CouponRepository,
)
