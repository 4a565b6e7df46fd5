package payment.flow

import app.invoice.InvoiceDataSource
import events.EventBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import listener.ResultListener
import navigation.ScreenType
import payment.errors.PaymentPollingResult
import payment.finish.FinishMode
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
    val invoiceId: String = "",
    val config: Config = Config(FinishMode.INVOICE),
) {
    /** How the flow follows a payment: a purchase waits for [statuses]; an invoice is polled at once. */
    class Config(val mode: FinishMode) {
        fun currentType(): FinishMode = mode
    }

    val flowTypeProvider get() = config

    /** Signals that a purchase's payment was started elsewhere: each one starts a polling of the session that observes them. */
    class Statuses {
        private val started = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        fun observe(): Flow<Unit> = started
        fun flow(): Flow<Unit> = observe()
        fun started() = started.tryEmit(Unit)
    }

    val statuses = Statuses()
    val resultHolder get() = statuses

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

    /**
     * One following of the invoice's payment: [callback] as it starts, [onProgress] with no payload
     * and then with the outcome's, the outcome to [onStatus] (a purchase state to [onPurchaseState]),
     * [onCancel] when it is cancelled; a failure goes to the router as the payment screen's result.
     */
    inner class Session(
        private val callback: () -> Unit,
        private val onCancel: () -> Unit,
        private val onProgress: (PaymentStatusPayload?) -> Unit,
        private val onStatus: (PaymentPollingResult.WithPaymentStatusPayload) -> Unit,
        private val onPurchaseState: (PaymentPollingResult.WithPurchaseStatePayload) -> Unit,
        private val params: LongPollingParams?,
    ) {
        /** Polls from [step] requests already made. */
        suspend fun process(step: Int) {
            callback()
            onProgress(null)
            val handler = payment.errors.PaymentErrorHandler(router)
            val holder = Holder { result ->
                when (result) {
                    is PaymentPollingResult.WithPaymentStatusPayload -> onProgress(result.payload).also { onStatus(result) }
                    is PaymentPollingResult.WithPurchaseStatePayload -> onPurchaseState(result)
                    else -> handler.handleError(result, ScreenType.PAYMENT, ResultListener {})
                }
            }
            try {
                checkPaymentState(invoiceId, holder, params ?: DEFAULT_POLLING, step)
            } catch (e: CancellationException) {
                onCancel()
                throw e
            }
        }

        suspend fun poll(step: Int) = process(step)
    }

    /** The session as the deep-link result screen names it. */
    fun PollingSession(
        onStart: () -> Unit,
        onCancel: () -> Unit,
        onProgress: (PaymentStatusPayload?) -> Unit,
        onStatus: (PaymentPollingResult.WithPaymentStatusPayload) -> Unit,
        onPurchaseState: (PaymentPollingResult.WithPurchaseStatePayload) -> Unit,
        params: LongPollingParams?,
    ) = Session(onStart, onCancel, onProgress, onStatus, onPurchaseState, params)

    suspend fun checkPaymentState(invoiceId: String, holder: Holder, longPollingParams: LongPollingParams, firstRetry: Int = 0) {
        var retriesCounter = firstRetry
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
                if (code != null) return ReportPaymentResult(holder, PaymentStatusPayload(code, stateHolder.currentState(), invoiceId))()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PaymentErrorHandler(e, this, holder)()
        }
    }

    companion object {
        /** A status request waits up to 5 s for a change, 24 times at most (two minutes). */
        val DEFAULT_POLLING = LongPollingParams(waitMillis = 5000, maxRetries = 24)
    }
}
