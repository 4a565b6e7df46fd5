/*
 * Holds the state and dependencies for the payment success screen. Its services, pendingEvent and
 * lastMessage are public, so helpers such as CloseScreenAction read them directly.
 */
package payment.success

import analytics.Analytics
import analytics.PaymentMethod
import analytics.PaymentMethodProvider
import app.resources.StringIds
import app.invoice.AsyncStore
import config.Config
import dispatchers.CoroutineDispatchers
import navigation.Router
import payment.finish.FinishCodeReceiver
import payment.finish.PaylibStateManager
import payment.flow.FinishCode
import viewmodel.BaseViewModel

class PaymentSuccessViewModel(
    val analytics: Analytics,
    val coroutineDispatchers: CoroutineDispatchers,
    val invoiceHolder: AsyncStore,
    val finishCodeReceiver: FinishCodeReceiver,
    val router: Router,
    private val config: Config,
    val paymentMethodProvider: PaymentMethodProvider,
    val welritecStateManager: PaylibStateManager
) : BaseViewModel<PaymentSuccessViewState>() {

    /**
     * Lists exactly two payment methods, NEW and SBOLPAY.
     */
    val supportedMethods: List<PaymentMethod> =
        listOf(PaymentMethod.NEW, PaymentMethod.SBOLPAY)

    /**
     * The finish code that CloseScreenAction passes to finishCodeReceiver when the screen closes.
     * It is null until something sets it.
     */
    var pendingEvent: FinishCode? = null
    var lastMessage: String? = null

    /**
     * The screen starts with no invoice, brand info marked for loading, sandbox off, the default
     * success message and no extra message.
     */
    override fun createInitialState() = PaymentSuccessViewState(
        invoice = null,
        needToLoadBrandInfo = true,
        isSandbox = false,
        message = StringIds.payment_success_message,
        additionalMessage = null,
    )
}
