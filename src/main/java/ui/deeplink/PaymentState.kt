package ui.deeplink

/** The outcome a return deep link (or a payment status) leaves the sheet in. */
enum class PaymentState {
    SUCCESSFUL_PAYMENT,
    CLOSED_BY_USER,
    UNHANDLED_FORM_ERROR,
    PAYMENT_TIMEOUT,
    RESULT_UNKNOWN,
}
