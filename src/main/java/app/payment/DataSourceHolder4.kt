package app.payment

import app.invoice.InvoiceDataSource

/**
 * Wraps the data source so it can be passed as one value.
 */
internal class DataSourceHolder4(val dataSource: InvoiceDataSource)
