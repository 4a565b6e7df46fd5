package payment.flow

/** How the payment sheet finished, as reported to the app that opened it. */
enum class FinishCode {
    SUCCESSFUL_PAYMENT,
    CLOSED_BY_USER,
    UNHANDLED_FORM_ERROR,
    PAYMENT_TIMEOUT,
    RESULT_UNKNOWN,
}
