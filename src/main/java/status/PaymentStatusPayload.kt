package status

import paymentstatus.PaymentStatusCode

/** A payment status the polling got: how it ended, the server's message and the invoice it is of. */
data class PaymentStatusPayload(
    val code: PaymentStatusCode,
    val message: String?,
    val invoiceId: String? = null,
)
