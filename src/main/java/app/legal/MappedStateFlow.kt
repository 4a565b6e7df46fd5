/*
 * Adapts the invoice DTO flow into a model flow. Each collection subscribes to the source and
 * emits every DTO converted with the tiny logo visible.
 */
package app.legal

import app.dto.InvoiceDetailsDto
import app.invoice.InvoiceDetailsModel
import app.ui.toInvoiceDetailsModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedStateFlow(
    private val source: Flow<InvoiceDetailsDto>,
) : Flow<InvoiceDetailsModel> {
    override suspend fun collect(collector: FlowCollector<InvoiceDetailsModel>) {
        source.collect { data ->
            collector.emit(data.toInvoiceDetailsModel(isTinyLogoVisible = true))
        }
    }
}
