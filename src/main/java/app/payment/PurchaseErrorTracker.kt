/*
 * Handles a failed bonus selection change. It closes the sheet with the stored state, passes
 * resultCallback a BonusSelectionError or BonusUnselectError, and then sends a
 * "paySheetDiscountError" analytics event. The dismiss and the callback both run before any
 * analytics work.
 */
package app.payment

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

class PurchaseErrorTracker(
    private val dismissSheet: (Any) -> Unit,
    private val sheetState: Any,
    private val analytics: PaySheetAnalytics,
    private val selected: Boolean,
    private val productType: AnalyticsProductType,
    private val invoiceId: InvoiceId?,
    private val purchaseId: PurchaseId?,
    private val resultCallback: (Any) -> Unit,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        dismissSheet(sheetState)
        // A true selected means the failed action was selecting bonuses; false means unselecting
        // them.
        val failure = if (selected) {
            BonusSelectionError
        } else {
            BonusUnselectError
        }
        resultCallback(failure)
        val errorType = ErrorMapper.errorType(error)
        // Only network payment exceptions carry a code, so error_code is left out for any other
        // throwable.
        val errorCode = (error as? RuStorePaymentException.RuStorePaymentNetworkException)?.code
        val message = error.message ?: ""
        val tracker = analytics.eventTracker
        // Later puts overwrite earlier ones, so extra params win over base params on a shared key,
        // and the fixed keys below win over both.
        val params = buildMap {
            putAll(tracker.paramsProvider.baseParams())
            putAll(tracker.paramsProvider.extraParams())
            put("rustore_payment", productType.value)
            invoiceId?.value?.let { put("invoiceId", it) }
            purchaseId?.value?.let { put("purchaseId", it) }
            put("error_message", message)
            errorType?.let { put("error_type", it) }
            errorCode?.let { put("error_code", it) }
        }
        tracker.sender.send("paySheetDiscountError", params)
    }
}
