/*
 * Drives the invoice details screen by wiring several data sources into one screen state. Startup
 * registers collectors on the payment ways handler, the invoice store and the selected payment
 * way, then launches the first invoice fetch. State changes go through StateReducer or
 * NavigationEffectCollector, which both read this view model's mapper, button factory and
 * selector. Fetch failures and payment way failures leave the screen by navigating to an error
 * result.
 */
package app.legal

import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.base.BaseViewModel
import app.invoice.InvoiceAction
import app.invoice.InvoiceScreenState
import app.invoice.InvoiceStateMapper
import app.invoice.PaymentButtonFactory
import logging.Logger
import logging.LoggerFactory
import app.navigation.Router
import app.navigation.ScreenResult
import app.navigation.ScreenState
import app.navigation.ScreenType
import app.paymentways.PaymentClient
import app.paymentways.PaymentWaysWidgetHandler
import app.savecard.WelritecSaveCardScreenStateManager
import app.invoice.AsyncStore
import app.ui.toErrorInfo
import app.ui.toErrorMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import payment.finish.FinishCodeReceiver
import payment.finish.PaylibState
import payment.finish.PaylibStateManager
import payment.flow.FinishCode
import ru.rustore.sdk.billingclient.errors2.b_2
import ru.rustore.sdk.billingclient.errors2.c_2
import store.ItemStore

internal class InvoiceDetailsViewModel(
    private val invoiceHolder: AsyncStore,
    private val finishCodeReceiver: FinishCodeReceiver,
    private val analytics: AnalyticsTracker,
    internal val router: Router,
    private val welritecStateManager: PaylibStateManager,
    loggerFactory: LoggerFactory,
    internal val mapper: InvoiceStateMapper,
    internal val paymentButtonFactory: PaymentButtonFactory,
    internal val paymentWaySelector: PaymentClient,
    internal val paymentWaysWidgetHandler: PaymentWaysWidgetHandler,
    private val cardsHolder: ItemStore,
    internal val welritecSaveCardScreenStateManager: WelritecSaveCardScreenStateManager,
) : BaseViewModel<InvoiceScreenState>() {
    /**
     * Logger tagged with this class name, also used through the reducer-side helpers.
     */
    internal val logger: Logger = loggerFactory.get("InvoiceDetailsViewModel")

    /**
     * With replay set to 1, a late collector still receives the most recently emitted string.
     */
    internal val mutableState = MutableSharedFlow<String>(replay = 1)
    val state = mutableState

    init {
        analytics.track(AnalyticsEvent.ScreenOpened)
        // Navigation effects are subscribed before start() is called on the handler.
        paymentWaysWidgetHandler.navigationEffects().collectIn { NavigationEffectCollector(this)(it) }
        paymentWaysWidgetHandler.start()
        paymentWaysWidgetHandler.loyaltyInfo().collectIn { handleLoyaltyInfo(it) }
        // The same observed invoice flow is collected twice: raw for loyalty navigation, and
        // mapped to a model for the details handler.
        with(invoiceHolder.observe()) {
            collectIn { data -> navigateToLoyalty(data, router) }
            MappedStateFlow(this).collectIn { invoice -> handleInvoiceDetails(invoice) }
        }
        // Null selections are dropped. combine emits only after both the selection and the card
        // load state have produced a value, then again whenever either changes.
        paymentWaySelector.selectedWay()
            .filterNotNull()
            .combine(cardsHolder.getLoadState(), ::Pair)
            .collectIn { (paymentWay, cards) ->
                handlePaymentWayChange(paymentWay, cards)
            }

        // Launched in viewModelScope, so the first fetch is cancelled if the view model is
        // cleared.
        viewModelScope.launch {
            fetchInvoiceDetails()
        }
    }

    internal suspend fun fetchInvoiceDetails() {
        // Branches are checked top to bottom, so a Success subtype such as Paid.Success returns
        // here before the broader Paid in the next branch is reached. Only the non-terminal states
        // continue to the fetch.
        when (welritecStateManager.getState()) {
            is PaylibState.Finished.Success,
            is PaylibState.Paid.Success,
            is PaylibState.Cancelled.Success,
            is PaylibState.Failed,
            is PaylibState.Abandoned -> return

            is PaylibState.Finished,
            is PaylibState.Idle,
            is PaylibState.Cancelled,
            is PaylibState.Paid -> Unit
        }

        val purchaseId = welritecStateManager.getPurchaseId()
        analytics.track(AnalyticsEvent.PurchaseId(purchaseId))

        // The Loading state is set before the suspending load, so the screen reflects loading
        // while the request runs.
        uiState.value = StateReducer(InvoiceAction.Loading, this)(uiState.value)
        val result = invoiceHolder.load(force = false)
        // Logged after the load returns, whether it succeeded or failed.
        logger.log(FetchCompletedMessage)
        result
            .onSuccess { details ->
                analytics.track(AnalyticsEvent.InvoiceFetched)
                uiState.value =
                    StateReducer(InvoiceAction.Loaded(details), this)(uiState.value)
            }
            .onFailure { throwable ->
                // Error code and message for analytics, depending on the billing error type
                val (errorCode, errorMessage) = when (throwable) {
                    is b_2.a_2 -> throwable.e to throwable.c
                    is b_2.e_2 -> throwable.e to throwable.c
                    is b_2.b_3 -> throwable.e to throwable.c
                    is b_2.g_2 -> throwable.e to throwable.c
                    is b_2.c_2 -> null to throwable.c
                    is b_2.d_2 -> null to throwable.c
                    is c_2 ->
                        throwable.d() to listOfNotNull(
                            throwable.e(),
                            throwable.f()
                        )
                            .joinToString(separator = "; ")
                    else -> null to null
                }

                // Codes are sent as strings, or null when the error type carries none.
                analytics.track(
                    AnalyticsEvent.FetchFailed(
                        errorCode?.toString(),
                        errorMessage
                    )
                )
                analytics.track(AnalyticsEvent.ErrorCode(errorCode?.toString()))

                val errorInfo = throwable.toErrorInfo()
                // The error result ends the flow with UNHANDLED_FORM_ERROR and records
                // INVOICE_DETAILS as the failing screen.
                router.navigate(
                    ScreenResult(
                        message = toErrorMessage(null, throwable),
                        screenState = ScreenState(
                            screenType = ScreenType.INVOICE_DETAILS,
                            errorInfo = errorInfo,
                        ),
                        finishCode = FinishCode.UNHANDLED_FORM_ERROR,
                    )
                )
            }
    }

    /**
     * Starts with two null values and boolean flags, of which only the sixth is true.
     */
    override fun initialState(): InvoiceScreenState =
        InvoiceScreenState(null, null, false, false, false, true, false, false)

    /**
     * Clears the payment ways handler before the base cleanup.
     */
    override fun onCleared() {
        paymentWaysWidgetHandler.clear()
        super.onCleared()
    }
}
