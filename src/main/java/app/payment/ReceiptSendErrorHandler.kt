/*
 * Invoked with a receipt-send failure, it builds an analytics map from the pay sheet's purchase
 * data and the error, sends PaySheetGetReceiptSendError, then dispatches ShowError with the user
 * email.
 */
package app.payment

import ru.rustore.sdk.pay.model.AppUserEmail

class ReceiptSendErrorHandler(
    private val paySheet: PaySheetContext,
    private val userEmail: AppUserEmail
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        val productType = paySheet.store.state.paymentState.purchaseInfo
        val tracker = paySheet.tracker
        val invoiceId = productType?.invoiceId
        val purchaseTypeForError = productType?.productType?.let { ErrorMapper.toRustorePayment(it) }
        val purchaseId = paySheet.purchaseId
        val errorTypeAnalytics = ErrorMapper.errorType(throwable)
        val errorMessage = throwable.message
        val eventParams = buildMap<String, String> {
            putAll(tracker.parametersFactory.create())
            // Fixed keys are put after putAll, so they override any same-named factory parameters.
            put("error_type", errorTypeAnalytics)
            // Payment type and invoiceId are added only when purchaseInfo and those fields are
            // non-null.
            purchaseTypeForError
                ?.let { put("rustore_payment", it.analyticsValue) }
            invoiceId
                ?.value
                ?.let { put("invoiceId", it) }
            put("purchaseId", purchaseId.value)
            put("error_message", errorMessage ?: "")
        }
        tracker.analyticsSender.send("PaySheetGetReceiptSendError", eventParams)
        paySheet.actions.dispatch(ReceiptActions.ShowError(userEmail))
    }
}
