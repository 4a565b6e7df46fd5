package app.invoice

import action.Action
import invoicemodel.InvoiceRequest

internal class PostInvoiceMessage(
    private val invoiceId: String,
    private val request: InvoiceRequest,
) : Action {
    /**
     * The request is embedded through its own toString output here.
     */
    override fun invoke(): Any = "postInvoice($invoiceId, $request)"
}
