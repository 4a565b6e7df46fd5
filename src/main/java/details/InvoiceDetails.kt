package details

/** The invoice the sheet loaded, as the return-link screen names it. */
typealias InvoiceDetails = app.dto.InvoiceDetailsDto
