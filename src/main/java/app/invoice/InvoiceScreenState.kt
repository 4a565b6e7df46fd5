package app.invoice

/** The invoice screen: the invoice, the payment button, and whether it loads, works, failed and shows the payment ways. */
data class InvoiceScreenState(
    val invoice: InvoiceDetailsModel?,
    val paymentButton: PaymentButton?,
    val isLoading: Boolean,
    val isProcessing: Boolean,
    val isFailed: Boolean,
    val isPaymentWaysShown: Boolean,
    val isPaymentButtonEnabled: Boolean,
    val isCompleted: Boolean,
)
