/*
 * Wraps an InvoiceDataSource in a class that exposes it as a public property.
 */
package app.payment

import app.invoice.InvoiceDataSource

class DataSourceHolder2(val dataSource: InvoiceDataSource)
