package invoice

/**
 * An invoice as the payment server describes it: what is bought, for how much (minor units), its
 * status (CREATED, CONFIRMATION, WAITING, PAID, FAILED) and the payment method chosen, if any.
 */
data class Invoice(
    val id: String,
    val productId: String,
    val amount: Long,
    val currency: String,
    val status: String,
    val paymentMethod: String?,
)
