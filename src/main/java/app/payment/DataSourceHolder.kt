/*
 * Holds an invoice data source so it can be passed as one value.
 */
package app.payment

import app.invoice.InvoiceDataSource

public class DataSourceHolder(
  public val dataSource: InvoiceDataSource,
)
