package payment.flow2

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import app.invoice.InvoiceDataSource
import app.ui.PaymentError
import app.ui.toPaymentError
import app.verification.sms.VerificationViewModel
import constraints.SmsConstraints
import deviceauth.DeviceAuth
import deviceauth.DeviceAuthenticator
import events.PurchaseEventSink
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import listener.ResultListener
import navigation.Router
import navigation.ScreenType
import payment.errors.PaymentErrorHandler
import payment.errors.PaymentPollingResult
import payment.finish.PaylibStateManager
import payment.flow.PaymentFlow
import paymentstatus.PaymentState

/**
 * The sheet's card payment: pays the invoice with the card typed on the card screen once the device
 * check ([deviceAuthFlow]) lets it; the bank then asks for an SMS code ([verification]), and once the
 * code is right the payment is followed ([purchaseFlow]) to its outcome, which goes to the router.
 * A declined card stays on the card screen with the reason in [errors].
 */
class CardRepository(
    private val invoices: InvoiceDataSource,
    private val invoiceId: String,
    val router: Router,
    val paymentFlow: PaymentFlow,
    val purchase: PaylibStateManager,
    val events: PurchaseEventSink,
    val deviceAuth: DeviceAuth,
    val authenticator: DeviceAuthenticator,
) : ViewModel() {
    val state = MutableStateFlow(PaymentViewState(PaymentState.Idle(Unit), invoice = null, needToLoadBrandInfo = false,
        isSandbox = false, loadingUserMessage = null))

    val errors = MutableSharedFlow<PaymentError>(replay = 1)

    /** The phone the bank sent its SMS code to, once it accepted the card. */
    val confirmation = MutableSharedFlow<String>(replay = 1)

    private var card: Map<String, String> = emptyMap()

    /** Pays with the card (cardNumber, expiry, cvc), after the device check when [requireDeviceAuth]. */
    suspend fun pay(card: Map<String, String>, requireDeviceAuth: Boolean, fragment: Fragment) {
        this.card = card
        state.update(ResetPaymentStateReducer)
        deviceAuthFlow(requireDeviceAuth, this, fragment)
    }

    suspend fun proceed() {
        state.update { it.copy(paymentState = PaymentState.Processing) }
        runCatching { invoices.payByCard(invoiceId, card) }
            .onSuccess { confirmation.emit(it) }
            .onFailure {
                state.update { s -> s.copy(paymentState = PaymentState.Idle(Unit)) }
                errors.emit(toPaymentError(null, it))
            }
    }

    /** The SMS code screen's model for the code the bank sent to [phoneNumber]; its rules come with the first code. */
    fun verification(context: Context, phoneNumber: String) = VerificationViewModel(
        context, phoneNumber, SmsConstraints(6, "[0-9]+", 1, 60), { true },
        // Objects, not lambdas: a suspend SAM lambda returning Result would hand back the Result boxed twice.
        object : VerificationViewModel.CodeReceiver {
            override suspend fun receive() = runCatching { invoices.requestSmsWithVerifyCode(invoiceId) }
        },
        object : VerificationViewModel.CodeVerifier {
            override suspend fun verify(code: String) = runCatching { invoices.verifyPhoneNumber(invoiceId, code) }
        },
    )

    /** The payment's outcome: a result screen. */
    fun showError(result: PaymentPollingResult.WithPaymentStatusPayload) = showResult(result)

    fun showError(result: PaymentPollingResult.WithPurchaseStatePayload) = showResult(result)

    private fun showResult(result: PaymentPollingResult) =
        PaymentErrorHandler(router).handleError(result, ScreenType.PAYMENT, ResultListener {})
}
