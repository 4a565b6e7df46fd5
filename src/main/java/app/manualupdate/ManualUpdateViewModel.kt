/*
 * Drives the manual-update screen's state from the invoice holder. Each payment response it emits
 * becomes an invoice, combined with config's brand-info and sandbox flags.
 */
package app.manualupdate

import viewmodel.BaseViewModel
import config.Config
import invoiceholder.InvoiceHolder
import routing.Router
import logging.LoggerFactory
import paymentways.PaymentWaySelector
import payment.finish.FinishCodeReceiver

internal class ManualUpdateViewModel(
    private val router: Router,
    private val invoiceHolder: InvoiceHolder,
    private val config: Config,
    private val finishCodeReceiver: FinishCodeReceiver,
    private val paymentWaySelector: PaymentWaySelector,
    loggerFactory: LoggerFactory
) : BaseViewModel<ManualUpdateViewState>() {

    private val logger = loggerFactory.get("ManualUpdateViewModel")

    init {
        logger.log { "init" }

        // Each emission replaces the whole state, and config is read at that moment, so a config
        // change shows only with the next invoice.
        collectFlow(MappedInvoiceFlow(invoiceHolder.asFlow())) { invoice ->
            state.value = ManualUpdateViewState(
                invoice = invoice,
                needToLoadBrandInfo = !config.isBrandInfoLoaded,
                isSandbox = config.isSandbox
            )
        }
    }

    /**
     * Used before any invoice arrives: null invoice, both flags false whatever config says.
     */
    override fun createInitialState() = ManualUpdateViewState(
        invoice = null,
        needToLoadBrandInfo = false,
        isSandbox = false
    )
}
