package app.invoice

import action.Action

internal class InvoiceMessage(
    private val invoiceId: String,
) : Action {

    /**
     * Returns a descriptive string with the id, not a fetched invoice.
     */
    override fun invoke(): Any = "getInvoice($invoiceId)"
}
