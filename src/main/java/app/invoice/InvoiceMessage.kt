/*
 * When invoked, yields text such as getInvoice(42) for invoice id 42.
 */
package app.invoice


internal class InvoiceMessage(
    private val invoiceId: String,
) : () -> Any {

    override fun invoke(): Any = "getInvoice($invoiceId)"
}
