package status

import paymentstatus.PaymentStatusCode

/** A payment status the polling got: how it ended and the server's message. */
data class PaymentStatusPayload(
    val code: PaymentStatusCode,
    val message: String?,
)
