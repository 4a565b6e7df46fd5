package D3

/** A second line of text on the payment success screen (the success view state's additionalMessage). */
data class n_2(val text: String)
