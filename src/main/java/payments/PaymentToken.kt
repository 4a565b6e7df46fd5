package payments

/** The bearer token the payment API is called with. */
data class PaymentToken(val value: String?)
