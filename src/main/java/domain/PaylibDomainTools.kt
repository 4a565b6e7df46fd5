package domain

/** The payment library's domain tools (its invoices and purchases). */
interface PaylibDomainTools
