package payment

/** The invoice the sheet loaded, as the manual update screen names it. */
typealias PaymentResponse = app.dto.InvoiceDetailsDto
