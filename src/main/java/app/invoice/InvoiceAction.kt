package app.invoice

import app.dto.InvoiceDetailsDto

/** What happened to the invoice screen's invoice. */
sealed interface InvoiceAction {
    object Idle : InvoiceAction
    object Loading : InvoiceAction
    data class Loaded(val details: InvoiceDetailsDto) : InvoiceAction
    data class Failed(val throwable: Throwable) : InvoiceAction
}
