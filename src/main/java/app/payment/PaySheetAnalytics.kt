package app.payment

import android.util.Log
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

/** What is bought, as the sheet's analytics name it. */
enum class AnalyticsProductType { APPLICATION, CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION }

/** The product type of a purchase or an invoice, as the discount choice reports it. */
typealias PaymentsType = AnalyticsProductType

/** The product type as analytics events name it. */
val AnalyticsProductType.value get() = name.lowercase()
val AnalyticsProductType.analyticsValue get() = value

typealias PurchaseProductType = AnalyticsProductType

/** The analytics type of a product type. */
fun PurchaseTypeMapper.Companion.map(productType: ProductType): AnalyticsProductType = when (productType) {
    ProductType.CONSUMABLE_PRODUCT -> AnalyticsProductType.CONSUMABLE
    ProductType.NON_CONSUMABLE_PRODUCT -> AnalyticsProductType.NON_CONSUMABLE
    ProductType.SUBSCRIPTION -> AnalyticsProductType.SUBSCRIPTION
}

/** The payment sheet's analytics events (the payment way chosen, coupons chosen and dropped), written to the log. */
class PaySheetAnalytics {
    val events = mutableListOf<String>()
    val eventTracker = EventTracker()

    private fun track(event: String) {
        events.add(event)
        Log.i("PaySheetAnalytics", event)
    }

    fun trackPaymentMethodSelected(type: AnalyticsProductType, invoiceId: InvoiceId, purchaseId: PurchaseId, paymentMethod: PaymentMethod) =
        track("paymentMethodSelected $type ${invoiceId.value} ${purchaseId.value} ${paymentMethod.javaClass.simpleName}")

    fun paySheetCouponSheetDeselect(couponId: String, analyticsProductType: AnalyticsProductType, invoiceId: InvoiceId) =
        track("couponDeselect $couponId $analyticsProductType ${invoiceId.value}")

    fun paySheetCouponSelectFailed(couponId: String, analyticsProductType: AnalyticsProductType, invoiceId: InvoiceId) =
        track("couponSelectFailed $couponId $analyticsProductType ${invoiceId.value}")
}
