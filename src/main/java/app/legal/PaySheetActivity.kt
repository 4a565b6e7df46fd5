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
import app.payment.PaymentContext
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
import polling.LongPollingParams
import providers.PaymentProvider
import state.MutableState

/**
 * The payment sheet, opened for an invoice (extra "invoice_id"): shows the invoice screen
 * ([CardRepository]) and pays with the chosen way. The fast-payment system hands the payment to
 * the bank app (its deep link) and follows the invoice's status until it is paid; the sheet then
 * finishes with its finish code. The payment server is the one the "paysheet" settings' baseUrl
 * names.
 */
class PaySheetActivity : AppCompatActivity() {
    internal lateinit var invoiceModel: InvoiceDetailsViewModel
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
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, CardRepository()).commitNow()
        }
    }

    /** A result screen of the sheet: its finish code ends the sheet. */
    private val router = Router { result ->
        Log.i(TAG, "result: ${result.finishCode} ${result.errorDetails ?: ""}")
        finishCodeReceiver.receive(result.finishCode)
        runOnUiThread { setResult(if (result.finishCode == payment.flow.FinishCode.SUCCESSFUL_PAYMENT) RESULT_OK else RESULT_CANCELED) }
    }

    /** Pays with the chosen way. */
    fun pay() {
        when (invoiceModel.paymentWaySelector.selectedWay().value) {
            PaymentWay.BISTRO -> lifecycleScope.launch {
                val deeplink = runCatching { withContext(Dispatchers.IO) { invoices.payBySbp(invoiceId) } }
                    .onFailure { router.navigate(app.navigation.ScreenResult(app.ui.toErrorMessage(null, it),
                        navigation.ScreenState(navigation.ScreenType.PAYMENT, app.ui.toPaymentMethodInfo(it)), payment.flow.FinishCode.UNHANDLED_FORM_ERROR)) }
                    .getOrNull() ?: return@launch
                Log.i(TAG, "bank app: $deeplink")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)))
                followPayment()
            }
            else -> Log.i(TAG, "pay: ${invoiceModel.paymentWaySelector.selectedWay().value} is paid in its own app")
        }
    }

    /** Follows the invoice's status (long polling) until it is paid or failed; the outcome goes to the router. */
    private suspend fun followPayment() {
        val flow = PaymentFlow(invoices, router, { Log.i(TAG, "event: $it") }, LoggerFactory())
        val handler = payment.errors.PaymentErrorHandler(router)
        val holder = PaymentFlow.Holder { handler.handleError(it, navigation.ScreenType.PAYMENT, listener.ResultListener {}) }
        withContext(Dispatchers.IO) {
            flow.checkPaymentState(invoiceId, holder, LongPollingParams(waitMillis = 5000, maxRetries = 24))
        }
        reload()
    }

    /** Loads the invoice again and shows it as it now stands. */
    private suspend fun reload() {
        withContext(Dispatchers.IO) { holder.load(force = true) }
        invoiceModel.fetchInvoiceDetails()
    }

    /** The return deep link of a bank app brings the sheet back: it reloads the invoice. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "returned: ${intent.data}")
        lifecycleScope.launch { reload() }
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
