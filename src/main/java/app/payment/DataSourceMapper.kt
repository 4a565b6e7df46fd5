/*
 * Pairs a payment data source with its mapper as one dependency.
 */
package app.payment

class DataSourceMapper(
    val dataSource: PaymentDataSource,
    val mapper: PaymentMapper,
)
