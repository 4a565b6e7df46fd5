package app.manualupdate

import app.ui.toInvoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import invoice.Invoice
import payment.PaymentResponse

/** Maps every payment response of the upstream flow to an invoice. */
internal class MappedInvoiceFlow(private val upstream: Flow<PaymentResponse>) : Flow<Invoice> {
    /**
     * Implements Flow directly; each upstream response is emitted only after the collector
     * returns, so mapping keeps upstream order.
     */
    override suspend fun collect(collector: FlowCollector<Invoice>) {
        upstream.collect {
            // The preloader is never requested on this screen.
            collector.emit(it.toInvoice(isPreloaderRequired = false))
        }
    }
}
