package app.payment

/**
 * Holds the payment data source and its mapper.
 */
class PaymentRepository(
    private val dataSource: PaymentDataSource,
    val mapper: PaymentMapper
)
