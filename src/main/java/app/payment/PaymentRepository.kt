package app.payment

/**
 * Holds the payment data source and its mapper.
 */
class PaymentRepository(
    private val dataSource: PaymentDataSource,
    private val mapper: PaymentMapper
)
