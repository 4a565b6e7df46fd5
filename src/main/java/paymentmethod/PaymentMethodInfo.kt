package paymentmethod

/** What a screen shows of the payment method: a card, none, an unhandled method or an error dialog. */
sealed interface PaymentMethodInfo {
    data class Card(val orderNumberOrPhone: String, val paymentMethodId: String) : PaymentMethodInfo {
        /** A card as the invoice screen's collectors name it: its id and the label shown. */
        constructor(id: String, label: String, named: Unit = Unit) : this(label, id)
    }
    object NoMethod : PaymentMethodInfo
    object UnhandledMethod : PaymentMethodInfo
    data class ErrorDialog(val message: String?) : PaymentMethodInfo

    enum class Kind { DEFAULT }
}
