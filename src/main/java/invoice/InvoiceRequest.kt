package invoice

/**
 * What is posted to pay an invoice: the payment method (CARD, SBP, SBOLPAY, TPAY) and its fields.
 */
data class InvoiceRequest(
    val paymentMethod: String,
    val fields: Map<String, String> = emptyMap(),
)
