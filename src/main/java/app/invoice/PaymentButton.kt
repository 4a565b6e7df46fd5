package app.invoice

import paymentmethod.PaymentMethodInfo

/** The payment button: its text and the method it pays with. */
data class PaymentButton(val text: String, val info: PaymentMethodInfo)
