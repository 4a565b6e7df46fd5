/*
 * Yields getInvoice(id) with status(executed); a null id is printed as null.
 */
package app.invoice


internal class InvoiceStatusMessage(
    private val invoiceId: String?,
) : () -> Any {
    override fun invoke(): Any = "getInvoice($invoiceId) with status(executed)"
}
