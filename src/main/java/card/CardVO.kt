package card

/** What the payment sheet shows of a saved card: its id, masked number and payment system. */
data class CardVO(val id: String, val maskedNumber: String, val paymentSystem: String?)
