/*
 * Coupon ready for display, with text fields and a flag for whether it is selected.
 */
package app.payment

data class CouponUiModel(
    val id: CouponId,
    val nominal: String,
    val description: String,
    val timeInterval: String,
    val segment: CouponSegment,
    val selected: Boolean
)
