/*
 * Supplies a fixed log message, built only when the logger invokes it.
 */
package app.legal

internal object FetchCompletedMessage : () -> String {
    override fun invoke(): String = "fetchInvoice() fetchInvoiceDetails completed"
}
