/*
 * When invoked, yields text such as getFullInvoice(42) for invoice id 42.
 */
package app.invoice


internal class FullInvoiceMessage(
    private val invoiceId: String,
) : () -> Any {
    override fun invoke(): Any = "getFullInvoice($invoiceId)"
}
