/*
 * Carries a single PaymentDataSource reference, exposed read-only as dataSource.
 */
package app.payment

class DataSourceHolder4(val dataSource: PaymentDataSource)
