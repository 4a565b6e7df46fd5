package app.invoice

import action.Action

internal class FullInvoiceMessage(
    private val invoiceId: String,
) : Action {
    /**
     * Returns a descriptive string with the id, not a fetched invoice.
     */
    override fun invoke(): Any = "getFullInvoice($invoiceId)"
}
