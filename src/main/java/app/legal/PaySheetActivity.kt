package app.legal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsTracker
import app.invoice.InvoiceDataSource
import app.invoice.InvoiceHolder
import app.invoice.InvoiceStateMapper
import app.invoice.PaymentButtonFactory
import app.payment.ErrorCallback
import app.payment.ErrorHandler
import app.payment.ErrorLogger
import app.payment.HumTask
import app.payment.NavigatorHolder4
import app.payment.PaySheetAnalytics
import app.payment.PaymentContext
import app.payment.PaymentMethodHandler
import app.payment.ProductPurchaseRepository
import app.payment.ProductPurchaseStorage
import app.payment.ProductPurchaseTypeUpdater
import app.payment.PurchaseWithMobilePhoneUseCase
import app.payment.PurchaseWithNewCardUseCase
import app.payment.UpdateApplicationPurchaseTypeUseCase
import app.payment.PaymentState
import app.payment.PaymentStateHooks
import app.paymentways.PaymentClient
import app.paymentways.PaymentWaysWidgetHandler
import app.savecard.WelritecSaveCardScreenStateManager
import config.PaymentFeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LoggerFactory
import na.PaymentWaysWidgetHandler.PaymentWay
import navigation.Router
import payment.finish.FinishCodeReceiver
import payment.finish.PaylibStateManager
import payment.flow.PaymentFlow
import providers.PaymentProvider
import ru.rustore.sdk.billingclient.deeplink.SbolPayDeeplinkResolver
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import state.MutableState
import yo.app.R

/**
 * The payment sheet, opened for an invoice (extra "invoice_id"): shows the invoice screen
 * ([CardRepository]) and pays with the chosen way. The fast-payment system hands the payment to
 * the bank app (its deep link), as SberPay and T-Pay hand it to theirs, and follows the invoice's status until it is paid; a card is typed
 * on the card screen ([CardFormFragment], [payment.flow2.CardRepository]) and confirmed with the
 * bank's SMS code ([SmsCodeFragment]). The outcome shows on the result screen
 * ([PaymentResultFragment]: the success screen for a paid invoice), and the sheet finishes with its
 * finish code. The payment server is the one the "paysheet" settings' baseUrl names.
 */
class PaySheetActivity : AppCompatActivity() {
    internal lateinit var invoiceModel: InvoiceDetailsViewModel
    internal lateinit var cardModel: payment.flow2.CardRepository
    internal lateinit var successModel: payment.success.PaymentSuccessViewModel
    internal lateinit var deeplinkModel: ui.deeplink.DeeplinkViewModel
    /** The result the result screen shows. */
    internal var lastResult: app.navigation.ScreenResult? = null
    private lateinit var invoices: InvoiceDataSource
    private lateinit var invoiceId: String
    private lateinit var holder: InvoiceHolder
    val finishCodeReceiver = FinishCodeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        invoiceId = intent.getStringExtra(EXTRA_INVOICE_ID) ?: intent.data?.getQueryParameter("invoiceId").orEmpty()
        val baseUrl = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(KEY_BASE_URL, null).orEmpty()
        val context = PaymentContext(this, object : PaymentProvider {})
        val client = payment.network.PaymentClient(PaymentStateHooks { PaymentState.Anonymous(baseUrl, "", false) }, PaymentFeatureFlags(), LoggerFactory())
        invoices = InvoiceDataSource(client, context, LoggerFactory())
        holder = InvoiceHolder(invoices, invoiceId)
        invoiceModel = InvoiceDetailsViewModel(
            holder, finishCodeReceiver, AnalyticsTracker(), router, PaylibStateManager(invoiceId), LoggerFactory(),
            InvoiceStateMapper(), PaymentButtonFactory(), PaymentClient(), PaymentWaysWidgetHandler(holder),
            CardsStore(State<Any?>(false), State<Any?>(null)), WelritecSaveCardScreenStateManager(),
        )
        val flow = PaymentFlow(invoices, router, { Log.i(TAG, "event: $it") }, LoggerFactory(), invoiceId)
        val stateManager = PaylibStateManager(invoiceId)
        cardModel = payment.flow2.CardRepository(invoices, invoiceId, router, flow, stateManager, { Log.i(TAG, "event: $it") },
            deviceauth.DeviceAuth(this), deviceauth.DeviceAuthenticator())
        successModel = payment.success.PaymentSuccessViewModel(analytics.Analytics, dispatchers.CoroutineDispatchers(), holder,
            finishCodeReceiver, router, config.Config(), object : analytics.PaymentMethodProvider {}, stateManager)
        deeplinkModel = ui.deeplink.DeeplinkViewModel(payment.finish.LoadInvoiceDetailsInteractor(holder),
            payment.errors.PaymentErrorHandler(router), analytics.Analytics, flow, config.Config(), holder, LoggerFactory())
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, CardRepository()).commitNow()
            intent.data?.let(deeplinkModel::resolve)
        }
    }

    /** A result of the sheet shows on the result screen; closing the sheet finishes it with the finish code received. */
    private val router = object : Router {
        override fun navigate(result: app.navigation.ScreenResult) {
            Log.i(TAG, "result: ${result.finishCode} ${result.errorDetails ?: ""}")
            runOnUiThread {
                lastResult = result
                show(PaymentResultFragment())
            }
        }

        override fun openRedirect(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        override fun showScreen(screen: androidx.fragment.app.Fragment) = show(screen)

        override fun close() = runOnUiThread {
            Log.i(TAG, "finished: ${finishCodeReceiver.finishCode.value}")
            setResult(if (finishCodeReceiver.finishCode.value == payment.flow.FinishCode.SUCCESSFUL_PAYMENT) RESULT_OK else RESULT_CANCELED)
            finish()
        }
    }

    /** Shows a screen of the sheet in place of the one shown. */
    internal fun show(screen: androidx.fragment.app.Fragment) {
        if (!supportFragmentManager.isStateSaved) supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commit()
    }

    /** Pays with the chosen way. */
    fun pay() {
        when (invoiceModel.paymentWaySelector.selectedWay().value) {
            PaymentWay.BISTRO -> payInBankApp("SBP") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))); true }
            PaymentWay.SBOLPAY -> payInBankApp("SBOLPAY") { sbolPay.openSbolPayDeeplink(it).getOrThrow() }
            PaymentWay.TBANK -> payInBankApp("TPAY") { deeplinkSupport.isDeeplinkSupported(it) && deeplinkHandler.processTransitUri(it, null) }
            PaymentWay.CARD -> show(CardFormFragment())
            PaymentWay.MOBILE -> methodHandler.handlePaymentMethod(PurchaseId(invoiceId), InvoiceId(invoiceId), ProductType.SUBSCRIPTION,
                app.payment.PaymentMethod.MobilePhone, { Log.i(TAG, "paying from the phone") }, ErrorCallback(ErrorHandler(presenter)),
                { presenter.disposables += it })
            else -> Log.i(TAG, "pay: ${invoiceModel.paymentWaySelector.selectedWay().value} is paid in its own app")
        }
    }

    /** The SDK's presenter and payment way handler: the mobile phone pays on the operator's page, which the router opens. */
    private val presenter by lazy {
        app.payment.PaymentFlow(app.payment.PaymentSession().apply { stateHolder.update(app.payment.SheetState.Purchase(
            app.payment.PurchaseInfo(InvoiceId(invoiceId), PurchaseId(invoiceId), ProductType.SUBSCRIPTION))) },
            object : app.payment.PaymentFlow.Sheet {
                override fun showError(failure: app.payment.PaymentFailure) = router.navigate(app.navigation.ScreenResult(
                    app.ui.toErrorMessage(null, failure.cause), navigation.ScreenState(navigation.ScreenType.PAYMENT,
                        app.ui.toPaymentMethodInfo(failure.cause)), payment.flow.FinishCode.UNHANDLED_FORM_ERROR))
                override fun openOffer() = Unit
                override fun pay(method: app.payment.PaymentMethod) = Unit
            }, { Log.i(TAG, "error: $it") }, { Log.i(TAG, "state: $it") }, { Log.i(TAG, "state: $it") },
            app.payment.PaymentFlow.Input(app.payment.DiscountSelectionFeature(app.payment.DiscountRepositoryHolder(holder.coupons),
                app.payment.DiscountSelectionParamsFactory(), PaySheetAnalytics())))
    }
    private val methodHandler by lazy {
        PaymentMethodHandler(PurchaseWithNewCardUseCase(invoices), PurchaseWithMobilePhoneUseCase(invoices), UpdateApplicationPurchaseTypeUseCase(),
            ProductPurchaseTypeUpdater(ProductPurchaseRepository(ProductPurchaseStorage())), HumTask(), NavigatorHolder4(router),
            PaySheetAnalytics(), ErrorLogger())
    }

    private val deeplinkHandler by lazy { paydeeplink.DeeplinkHandler(this) }
    private val deeplinkSupport by lazy { deeplinksupport.DeeplinkSupportInteractor(this) }
    private val sbolPay by lazy {
        SbolPayDeeplinkResolver(PaylibStateManager(invoiceId), deeplinkHandler, paydeeplink.PayDeeplinkFactory(),
            sbol.SbolAccessibilityInteractor(), deeplinkSupport, config.Config(), LoggerFactory())
    }

    /**
     * Pays in a bank app (the fast-payment system, SberPay, T-Pay): the server answers the app's
     * deep link, which [open] opens (false: no app on the device opens it). The app's return link
     * brings the sheet back; a failure shows on the result screen.
     */
    private fun payInBankApp(method: String, open: (String) -> Boolean) = lifecycleScope.launch {
        runCatching {
            val deeplink = withContext(Dispatchers.IO) { invoices.payInBankApp(invoiceId, method) }
            Log.i(TAG, "bank app: $deeplink")
            if (!open(deeplink)) throw SbolPayDeeplinkResolver.DeeplinkResolveException(getString(R.string.pay_sheet_no_bank_app))
        }.onFailure {
            router.navigate(app.navigation.ScreenResult(app.ui.toErrorMessage(null, it),
                navigation.ScreenState(navigation.ScreenType.PAYMENT, app.ui.toPaymentMethodInfo(it)), payment.flow.FinishCode.UNHANDLED_FORM_ERROR))
        }
    }

    /**
     * The return link of a bank app brings the sheet back ([ui.deeplink.DeeplinkViewModel]): the
     * invoice is reloaded and the payment followed to its outcome, or the link's status reported.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "returned: ${intent.data}")
        intent.data?.let(deeplinkModel::resolve)
    }

    /** A state of the saved cards' store (loaded, error). */
    @OptIn(kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi::class)
    private class State<T>(value: T) : MutableState<T>, kotlinx.coroutines.flow.MutableStateFlow<T> by kotlinx.coroutines.flow.MutableStateFlow(value)

    companion object {
        const val EXTRA_INVOICE_ID = "invoice_id"
        const val SETTINGS = "paysheet"
        const val KEY_BASE_URL = "baseUrl"
        private const val TAG = "PaySheet"
    }
}
