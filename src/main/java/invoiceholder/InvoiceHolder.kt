package invoiceholder

/** The sheet's invoice holder, as the manual update screen names it. */
typealias InvoiceHolder = app.invoice.InvoiceHolder
