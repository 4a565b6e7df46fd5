/*
 * Declares a class built from a LocalDataSource argument that exposes no members.
 */
package app.payment

class PaymentDataSourceHolder(dataSource: LocalDataSource)
