/*
 * Presents a Flow<InvoiceDetails> as a Flow<Invoice>: collecting it collects the upstream through
 * a wrapping collector that converts each item with toInvoice(false) and emits it downstream.
 * Items keep upstream order, and nothing runs until someone collects.
 */
package ui.deeplink

import app.ui.toInvoice
import details.InvoiceDetails
import invoice.Invoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow(
    private val upstream: Flow<InvoiceDetails>
) : Flow<Invoice> {
    override suspend fun collect(collector: FlowCollector<Invoice>) =
        upstream.collect(MappedCollector(collector))

    private class MappedCollector(
        private val downstream: FlowCollector<Invoice>
    ) : FlowCollector<InvoiceDetails> {
        override suspend fun emit(value: InvoiceDetails) {
            val invoice = value.toInvoice(false)
            downstream.emit(invoice)
        }
    }
}
