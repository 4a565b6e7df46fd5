package app.paymentways

/** What the payment ways widget tells the invoice screen: it loads, it is ready, or it failed. */
sealed interface PaymentWaysEffect {
    object Loading : PaymentWaysEffect
    object Idle : PaymentWaysEffect
    data class Failed(val throwable: Throwable) : PaymentWaysEffect
}
