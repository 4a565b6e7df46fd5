package ui.deeplink

import analytics.Analytics
import android.net.Uri
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.invoice.AsyncStore
import config.Config
import deeplink.DeeplinkStatus
import kotlinx.coroutines.launch
import logging.LoggerFactory
import payment.errors.PaymentErrorHandler
import payment.finish.LoadInvoiceDetailsInteractor
import payment.flow.PaymentFlow
import payments.DeeplinkAction

/**
 * The sheet's return-link screen: a bank app's return link (yowindow://rustore/sdkPay/back, with the
 * invoice's id in "invoiceId") brings the sheet back; [resolve] reloads the invoice and acts on what
 * the link says ([resolveDeeplink]): follows the payment to its outcome ([startPurchaseFlow]) or
 * reports the status the link gives. Every outcome goes to [resultSink]; the state follows the invoice.
 */
internal class DeeplinkViewModel(
    val loadInvoiceDetailsInteractor: LoadInvoiceDetailsInteractor,
    val resultSink: PaymentErrorHandler,
    val events: Analytics,
    val paymentFlow: PaymentFlow,
    val invoiceConfig: Config,
    invoiceHolder: AsyncStore,
    loggerFactory: LoggerFactory,
) : BaseViewModel<DeeplinkResultViewState>() {
    val logger = loggerFactory.get("DeeplinkViewModel")

    init {
        MappedFlow(invoiceHolder.observe()).collectIn { reduceDeeplinkState(it) }
    }

    override fun initialState() = DeeplinkResultViewState(invoice = null, needToLoadBrandInfo = false, isSandbox = false, userMessage = null)

    fun resolve(link: Uri) = viewModelScope.launch {
        resolveDeeplink(link.getQueryParameter("invoiceId").orEmpty(), DeeplinkAction.of(link))
    }
}

/** How a followed payment ended, as the return-link screen reports it, and the sheet's outcome for it. */
enum class PaymentResultStatus(val state: PaymentState) {
    SUCCESS(PaymentState.SUCCESSFUL_PAYMENT),
    CANCEL(PaymentState.CLOSED_BY_USER),
    FAILED(PaymentState.UNHANDLED_FORM_ERROR),
    TIMEOUT(PaymentState.PAYMENT_TIMEOUT),
}

/** The sheet's outcome for a status a return link reports: unavailable, not known; not found, error or failed: failed. */
internal fun DeeplinkStatus.toDeeplinkResultState(): PaymentState = when (this) {
    DeeplinkStatus.SUCCESS_STATUS -> PaymentState.SUCCESSFUL_PAYMENT
    DeeplinkStatus.IMPOSSIBLE_STATUS -> PaymentState.RESULT_UNKNOWN
    DeeplinkStatus.NOT_FOUND_STATUS, DeeplinkStatus.ERROR_STATUS, DeeplinkStatus.FAILED_STATUS -> PaymentState.UNHANDLED_FORM_ERROR
}
