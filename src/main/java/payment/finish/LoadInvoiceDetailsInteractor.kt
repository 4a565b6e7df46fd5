package payment.finish

import app.invoice.InvoiceHolder

/** Loads the sheet's invoice when a screen names it (a forced load reloads it from the server). */
class LoadInvoiceDetailsInteractor(private val holder: InvoiceHolder) {
    suspend fun load(invoiceId: String, force: Boolean) =
        if (invoiceId == holder.invoiceId) holder.load(force) else Result.failure(IllegalArgumentException("invoice $invoiceId is not the sheet's"))
}
