package app.verification.sms

import android.content.Context
import androidx.lifecycle.ViewModel
import app.ui.PaymentError
import app.ui.toPaymentError
import constraints.SmsConstraints
import invoice.Invoice
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import paymentstatus.PaymentState

/**
 * The SMS confirmation of a payment: asks for codes (codeReceiver), shows the screen's state
 * through reducers, and checks the typed code (codeVerifier); paymentState ends Completed with the
 * paid invoice or Failed.
 */
class VerificationViewModel(
    val context: Context,
    val phoneNumber: String,
    var smsConstraints: SmsConstraints,
    val resendPolicy: ResendPolicy,
    val codeReceiver: CodeReceiver,
    private val codeVerifier: CodeVerifier,
) : ViewModel() {

    /** Asks the server for a new code; answers the rules of that code. */
    fun interface CodeReceiver {
        suspend fun receive(): Result<SmsConstraints>
    }

    /** Checks a code; answers the invoice after the check. */
    fun interface CodeVerifier {
        suspend fun verify(code: String): Result<Invoice>
    }

    /** Whether another code may be asked for. */
    fun interface ResendPolicy {
        fun allowsResend(): Boolean
    }

    private val mutableState = MutableStateFlow(VerificationState(codeLength = smsConstraints.codeLength))
    val state: StateFlow<VerificationState> = mutableState

    /** A new code was sent. */
    val events = MutableSharedFlow<Unit>()

    val errors = MutableSharedFlow<PaymentError>(replay = 1)

    val paymentState = MutableStateFlow<PaymentState>(PaymentState.Idle(Unit))

    fun reduce(reducer: Reducer) {
        mutableState.update { reducer(it) }
    }

    suspend fun emitError(error: PaymentError) {
        errors.emit(error)
    }

    /** The code as typed so far: the submit flag follows it. */
    fun onCodeChanged(code: String) {
        reduce(CodeValidationReducer(this, code))
    }

    /** Submits the code; a PAID invoice completes the payment, FAILED fails it, else the code was wrong. */
    suspend fun submitCode(code: String) {
        if (!state.value.flag.value) return
        reduce(reducer = LoadingReducer)
        paymentState.value = PaymentState.Processing
        codeVerifier.verify(code).onSuccess { invoice ->
            paymentState.value = when (invoice.status) {
                "PAID" -> PaymentState.Completed(invoice)
                "FAILED" -> PaymentState.Failed(toPaymentError(invoice.status, IllegalStateException(invoice.status)))
                else -> PaymentState.Idle(Unit)
            }
        }.onFailure { failure ->
            val error = toPaymentError(null, failure)
            paymentState.value = PaymentState.Idle(Unit)
            emitError(error)
        }
        reduce(reducer = ClearReducer)
    }
}
