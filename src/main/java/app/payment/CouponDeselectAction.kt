/*
 * Acts as a pay-sheet event callback that, on each call, logs a coupon-sheet deselect to the
 * owner's analytics with the coupon, product type and invoice fixed at construction.
 */
package app.payment

import ru.rustore.sdk.pay.model.InvoiceId

internal class CouponDeselectAction(
    private val owner: DiscountSelectionFeature,
    private val couponId: String,
    private val analyticsProductType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
) : (PaySheetEvent) -> Unit {
    override fun invoke(event: PaySheetEvent) {
        with(owner) {
            analytics.paySheetCouponSheetDeselect(
                couponId = couponId,
                analyticsProductType = analyticsProductType,
                invoiceId = invoiceId,
            )
        }
    }
}
