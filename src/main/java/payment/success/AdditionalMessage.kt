package payment.success

/** A second line of text on the payment success screen (the success view state's additionalMessage). */
data class AdditionalMessage(val text: String)
