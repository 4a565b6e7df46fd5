package status

import paymentstatus.PaymentStatusCode

/** A payment status the polling got: how it ended, the server's message and the invoice it is of. */
data class PaymentStatusPayload(
    val code: PaymentStatusCode,
    val message: String?,
    val invoiceId: String? = null,
) {
    /** How the payment ended, as the return-link screen names it. */
    val status: payments.PaymentStatus
        get() = when (code) {
            PaymentStatusCode.SUCCESSFUL -> payments.PaymentStatus.SUCCESSFUL
            PaymentStatusCode.CLOSED_BY_USER -> payments.PaymentStatus.CANCELLED
            PaymentStatusCode.UNHANDLED -> payments.PaymentStatus.FAILED
            PaymentStatusCode.TIMEOUT -> payments.PaymentStatus.TIMEOUT
        }
}
