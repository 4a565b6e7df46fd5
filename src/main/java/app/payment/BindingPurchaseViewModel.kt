/*
 * Runs a purchase paid with a saved binding. On creation it takes shared holders from the
 * initialized payment container, fills the purchase subject from the active purchase and its
 * invoice, and sends InvoiceReady when an invoice id exists. It then starts the binding chain on
 * the io scheduler. Setup errors and errors passed to onBindingError become a failure result
 * shaped by the subject's current status, which is published to the result channel.
 */
package app.payment

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class BindingPurchaseViewModel(
    bindingId: String,
    private val purchaseId: PurchaseId
) : ViewModel() {
    /**
     * Construction throws when no container instance exists, so the payment client must be
     * initialized before this model is created.
     */
    private val authState = PaymentServiceContainer.instance
        ?: throw RuStorePaymentException.RuStorePayClientNotCreated("To get an instance of the RuStorePayClient, you must first initialize it")

    private val paymentRepository = authState.paymentRepositoryHolder.value.repository
    val dataSourceHolder = authState.dataSourceHolder.value
    private val purchaseStateHolder = authState.purchaseStateHolder.value
    private val purchaseViewModelHolder = authState.purchaseViewModelHolder.value
    val navigator = authState.navigator.value
    val serviceLocator = authState.serviceLocatorRef.value
    val purchaseRepository = authState.purchaseRepository.value
    val resultChannel = authState.resultChannel.value
    private val logger = authState.logger.value
    private val activeSessionResolver = authState.activeSessionResolver.value

    /**
     * Starts Empty; init moves it to Found when an invoice is present, and reportError reads it to
     * choose the result shape.
     */
    val purchaseSubject = PurchaseSubject(PurchaseStatus.Empty)
    val purchaseObservable = PurchaseObservable.of(purchaseSubject)

    private val subscription: Disposable?

    init {
        val stateHolder = paymentRepository.purchaseState.activePurchase
        // A Present state with no invoice and a null state are both reported as errors; any other
        // non-null state leaves the subject Empty and reports nothing.
        if (stateHolder is ActivePurchaseState.Present)
            purchaseStateHolder.repository.invoice.value
                ?.let { purchaseSubject.onNext(PurchaseStatus.Found(it, activeSessionResolver.getActiveRequest())) }
                ?: run {
                    val pce = RuStorePaymentException.RuStorePayInvalidActivePurchase("Product purchase is null")
                    logger.e(pce)
                    reportError(pce)
                }
        else if (stateHolder == null) {
            val pce = RuStorePaymentException.RuStorePayInvalidActivePurchase("Active purchase is null")
            logger.e(pce)
            reportError(pce)
        }
        // An Empty subject yields no invoice id, so no InvoiceReady event is sent below.
        val invoiceId = when (val got = purchaseSubject.value) {
            PurchaseStatus.Empty -> null
            is PurchaseStatus.Existing -> got.purchase.invoiceId
            is PurchaseStatus.Found -> got.invoice.invoiceId
        }

        purchaseViewModelHolder.sessionState.state = BindingState.Idle
        if (invoiceId != null)
            purchaseViewModelHolder.eventSender.send(PaymentEvent.InvoiceReady(purchaseId, invoiceId))
        // Runs the binding payment chain on the io scheduler and hands its outcome to the handlers
        subscription = purchaseViewModelHolder.bindingChain(bindingId, purchaseId)
            .subscribeOn(Schedulers.io())
            .subscribe(BindingErrorHandler(this), BindingResultHandler(this))
    }

    /**
     * With no invoice, only the constructor's purchaseId and the cause are set; every other field
     * is null.
     */
    private fun createResult(invoice: InvoiceInfo?, e: Throwable) =
        PaymentResult.PurchaseFinishResult.Failure(
            purchaseId = invoice?.purchaseId ?: purchaseId,
            invoiceId = invoice?.invoiceId,
            orderId = invoice?.orderId,
            quantity = invoice?.product?.quantity,
            productId = invoice?.productId,
            purchaseType = invoice?.purchaseType,
            sandbox = invoice?.sandbox,
            productType = invoice?.productType,
            cause = e
        )

    private fun reportError(e: Throwable) {
        // Existing yields a PurchaseResult failure from the stored purchase, while Empty and Found
        // yield a PurchaseFinishResult failure through createResult.
        val outcome = when (val state = purchaseSubject.value) {
            PurchaseStatus.Empty -> createResult(null, e)
            is PurchaseStatus.Existing -> PaymentResult.PurchaseResult.Failure(
                purchaseId = state.purchase.purchaseId,
                invoiceId = state.purchase.invoiceId,
                purchaseType = state.purchase.purchaseType,
                cause = e
            )

            is PurchaseStatus.Found -> createResult(state.invoice, e)
        }
        resultChannel.channel.publish(outcome, false)
    }

    /** The binding chain's failure, reported as the model's own errors are. */
    internal fun onBindingError(e: Throwable) = reportError(e)

    override fun onCleared() {
        // Disposing keeps the io-scheduled chain from calling handlers that hold this cleared
        // model.
        subscription?.dispose()
        super.onCleared()
    }
}
