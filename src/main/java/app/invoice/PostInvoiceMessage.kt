/*
 * Yields postInvoice(id, request), where the request part comes from its toString.
 */
package app.invoice

import invoice.InvoiceRequest

internal class PostInvoiceMessage(
    private val invoiceId: String,
    private val request: InvoiceRequest,
) : () -> Any {
    override fun invoke(): Any = "postInvoice($invoiceId, $request)"
}
