package payments

/** How a followed payment ended, as the return-link screen names it. */
enum class PaymentStatus { SUCCESSFUL, CANCELLED, FAILED, TIMEOUT }

/** A payment status the polling got, as the return-link screen names it. */
typealias PaymentStatusPayload = status.PaymentStatusPayload
