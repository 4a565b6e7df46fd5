/*
 * View model for the loading screen. Its shown work is closing the screen on error: it logs the
 * error, maps it to views and finishes the router with an unhandled form error code. It also
 * defines two exceptions whose message carries a trace id.
 */
package ru.rustore.sdk.billingclient.loading

import config.Config
import diagnostics.describe
import errormapping.createErrorView
import errormapping.toView
import payment.flow.FinishCode
import app.invoice.AsyncStore
import logging.LoggerFactory
import navigation.Router
import navigation.ScreenState
import navigation.ScreenType
import payment.finish.FinishCodeReceiver
import payment.finish.LoadInvoiceDetailsInteractor
import payment.finish.PaylibStateManager
import paymentmethod.PaymentMethodInfo
import purchase.CreatePurchaseModel
import ru.rustore.sdk.billingclient.deeplink.SbolPayDeeplinkResolver
import screen.ScreenResult
import state.InitialState
import subscriptions.SubscriptionsInteractor
import tracing.TracedThrowable
import viewmodel.BaseViewModel

internal class LoadingViewModel(
    private val invoiceHolder: AsyncStore,
    private val loadInvoiceDetailsInteractor: LoadInvoiceDetailsInteractor,
    private val createPurchaseModel: CreatePurchaseModel,
    private val finishCodeReceiver: FinishCodeReceiver,
    private val welritecStateManager: PaylibStateManager,
    private val router: Router,
    private val config: Config,
    private val sbolPayDeeplinkResolver: SbolPayDeeplinkResolver,
    private val subscriptionsInteractor: SubscriptionsInteractor,
    loggerFactory: LoggerFactory,
) : BaseViewModel<InitialState>() {

    private val logger = loggerFactory.get("LoadingViewModel")

    override fun createInitialState(): InitialState = InitialState()

    /**
     * Accepts null. The log then shows null, and toView and createErrorView both receive the null
     * as it is.
     */
    fun handleError(e: Throwable?) {
        logger.i { "showError error(${e?.describe()})" }
        val view = e.toView()
        // The result holds two views: createErrorView's as the main view and toView's inside
        // screenState. The finish code is always UNHANDLED_FORM_ERROR, whatever the error.
        router.finish(
            ScreenResult(
                view = createErrorView(null, e),
                screenState = ScreenState(
                    type = when (view) {
                        is PaymentMethodInfo.ErrorDialog -> ScreenType.LOADING
                        else -> ScreenType.NONE
                    },
                    view = view
                ),
                finishCode = FinishCode.UNHANDLED_FORM_ERROR
            )
        )
    }

    /**
     * The message is only traceId(id), for example traceId(abc). The next class also keeps the
     * original cause.
     */
    class TracedException(override val traceId: String) : RuntimeException("traceId($traceId)"), TracedThrowable
    class TracedExceptionWithCause(override val traceId: String, cause: Throwable) : RuntimeException("traceId($traceId)", cause), TracedThrowable
}
