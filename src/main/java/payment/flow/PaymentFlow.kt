package payment.flow

import app.invoice.InvoiceDataSource
import events.EventBus
import kotlinx.coroutines.CancellationException
import logging.LoggerFactory
import navigation.Router
import paymentstatus.PaymentStatusCode
import polling.LongPollingParams
import status.PaymentStatusPayload

/**
 * Follows a payment the sheet started (a bank app, the fast-payment system, a card confirmation)
 * by polling the invoice's status until it is paid or failed, or the retries run out. The outcome
 * goes to the holder's onResult; a failure with no onResult goes to the router as a result screen.
 */
class PaymentFlow(
    private val invoices: InvoiceDataSource,
    val router: Router,
    val eventBus: EventBus,
    loggerFactory: LoggerFactory,
) {
    /** Who hears the outcome of one polling. */
    class Holder(var onResult: ((payment.errors.PaymentPollingResult) -> Unit)? = null)

    /** The last invoice status the polling saw. */
    class StateHolder {
        @Volatile
        var state: String? = null
        fun currentState(): String? = state
    }

    val stateHolder = StateHolder()

    private val logger = loggerFactory.get("PaymentFlow")

    suspend fun checkPaymentState(invoiceId: String, holder: Holder, longPollingParams: LongPollingParams) {
        var retriesCounter = 0
        try {
            while (true) {
                logger.log { CheckPaymentStateMessage(retriesCounter, longPollingParams)().toString() }
                stateHolder.state = invoices.getInvoiceStatus(invoiceId, longPollingParams.waitMillis).status
                logger.log { CheckPaymentLongPollingMessage(this)().toString() }
                val code = when (stateHolder.currentState()) {
                    "PAID" -> PaymentStatusCode.SUCCESSFUL
                    "FAILED" -> PaymentStatusCode.UNHANDLED
                    else -> if (++retriesCounter >= longPollingParams.maxRetries) PaymentStatusCode.TIMEOUT else null
                }
                if (code != null) return ReportPaymentResult(holder, PaymentStatusPayload(code, stateHolder.currentState()))()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PaymentErrorHandler(e, this, holder)()
        }
    }
}
