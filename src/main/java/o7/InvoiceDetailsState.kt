package o7

/** The loaded invoice, as the invoice screen's collectors read it. */
typealias InvoiceDetailsState = app.invoice.InvoiceDetailsModel
