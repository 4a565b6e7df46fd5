package app.legal

import payment.PaymentWaySelector.PaymentWay

// Emits the legal document link for the selected payment way, if it has one.
internal class LegalLinkEmitter(private val viewModel: InvoiceDetailsViewModel) {
    suspend fun run() {
        val url = when (viewModel.paymentWaySelector.selectedPaymentWay().value) {
            // SBP and BOUND_CARD share the same offers page; CARD has its own conditions document.
            PaymentWay.SBP -> "https://store-help.example/store/legal_info/offers"
            PaymentWay.CARD -> "https://pay-docs.example/img/cards_conditions.pdf"
            PaymentWay.BOUND_CARD -> "https://store-help.example/store/legal_info/offers"
            else -> null
        }
        // Nothing is emitted for payment ways without a document, so collectors keep the previous
        // link.
        url?.let { viewModel.mutableState.emit(it) }
    }
}
