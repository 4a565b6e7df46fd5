package app.payment

/**
 * Holder of the {@link PurchaseRepository}.
 */
class PaymentRepositoryHolder2(
    val repository: PurchaseRepository,
)
