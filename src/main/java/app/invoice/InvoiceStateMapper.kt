package app.invoice

import app.legal.ScreenEffect
import app.ui.toInvoiceDetailsModel

/**
 * Builds the invoice screen's state. From an action: a loaded invoice replaces the shown one,
 * loading and failure show as such, and the button works once an invoice is shown and nothing
 * loads. From a loaded invoice (a collector): the button works unless a payment is processing.
 * The screen is completed once the invoice is paid.
 */
class InvoiceStateMapper {
    fun map(
        invoice: InvoiceDetailsModel?,
        action: InvoiceAction,
        paymentButton: PaymentButton?,
        isPaymentWaysShown: Boolean,
    ): InvoiceScreenState {
        val shown = if (action is InvoiceAction.Loaded) action.details.toInvoiceDetailsModel(isTinyLogoVisible = true) else invoice
        return InvoiceScreenState(
            invoice = shown,
            paymentButton = paymentButton,
            isLoading = action is InvoiceAction.Loading,
            isProcessing = false,
            isFailed = action is InvoiceAction.Failed,
            isPaymentWaysShown = isPaymentWaysShown,
            isPaymentButtonEnabled = shown != null && action !is InvoiceAction.Loading && action !is InvoiceAction.Failed,
            isCompleted = shown?.invoice?.status == "PAID",
        )
    }

    fun map(
        source: InvoiceDetailsModel?,
        screenEffect: ScreenEffect<Unit>,
        paymentButtonState: PaymentButton,
        isProcessing: Boolean,
    ): InvoiceScreenState = InvoiceScreenState(
        invoice = source,
        paymentButton = paymentButtonState,
        isLoading = false,
        isProcessing = isProcessing,
        isFailed = false,
        isPaymentWaysShown = true,
        isPaymentButtonEnabled = source != null && !isProcessing,
        isCompleted = source?.invoice?.status == "PAID",
    )
}
