/*
 * Holds one InvoiceDataSource so it can be passed around as a single value.
 */
package app.payment

import app.invoice.InvoiceDataSource

class DataSourceHolder3(
    val dataSource: InvoiceDataSource
)
