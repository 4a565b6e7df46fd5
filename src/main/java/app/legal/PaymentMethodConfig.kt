package app.legal

/** How a payment way is configured; a card whose kind is 2 is paid at once (the sheet shows it processing). */
data class PaymentMethodConfig(val kind: Int)
