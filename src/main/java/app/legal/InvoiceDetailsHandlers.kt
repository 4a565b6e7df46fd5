package app.legal

import app.dto.InvoiceDetailsDto
import app.invoice.InvoiceDetailsModel
import navigation.Router
import na.PaymentWaysWidgetHandler.PaymentWay
import p9.RadarViewModel

/*
 * The invoice screen's handlers that its view model calls: each hands its value to the collector
 * that the tree holds for it.
 */

/** The loyalty config decides whether the loyalty (save-card) screen shows. */
internal suspend fun InvoiceDetailsViewModel.handleLoyaltyInfo(config: RadarViewModel) = LoyaltyScreenVisibility(this)(config)

/** Every loaded invoice brings its loyalty config to the loyalty screen (none: not shown). */
internal suspend fun InvoiceDetailsViewModel.navigateToLoyalty(data: InvoiceDetailsDto, router: Router) =
    LoyaltyScreenVisibility(this)(data.loyalty ?: RadarViewModel(null))

/** A loaded invoice rebuilds the screen. */
internal suspend fun InvoiceDetailsViewModel.handleInvoiceDetails(invoice: InvoiceDetailsModel) = InvoiceLoadCollector(this)(invoice)

/**
 * A chosen way rebuilds the payment button and sends the way's legal document; a card is paid at
 * once (kind 2) when a saved card is loaded.
 */
internal suspend fun InvoiceDetailsViewModel.handlePaymentWayChange(paymentWay: PaymentWay, cards: Any?) {
    val config = if (paymentWay == PaymentWay.CARD) PaymentMethodConfig(if (cards == true) 2 else 1) else null
    PaymentMethodCollector(this)(PairFactory(paymentWay, config))
    LegalLinkEmitter(this).run()
}
