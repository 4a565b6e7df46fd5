/*
 * Three payment sheet screens, all reading models that PaySheetActivity builds. The card screen
 * gathers the typed card fields into a map and asks the card model to pay. Each confirmation the
 * model emits replaces the card screen with the SMS screen for the emitted phone number. The SMS
 * screen builds a verification model from the card model, requests a code as it opens, and drives
 * its buttons from the model's state; once the payment completes or fails, it runs the card
 * model's purchase flow. The result screen reads the result that the sheet's router stored just
 * before showing it.
 */
package app.legal

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.verification.sms.PhoneNumberSentReducer
import app.verification.sms.VerificationState
import app.verification.sms.VerificationViewModel
import app.verification.sms.startResend
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import params.StartParams
import payment.flow.FinishCode
import payment.flow2.purchaseFlow
import payment.success.CloseScreenAction
import payment.success.DelayedEmitter
import paymentstatus.PaymentState
import result.ErrorDetails
import yo.app.R

/** The sheet's card screen (layout pay_sheet_card): the card's number, expiry and CVC, and the reason a card was declined. */
class CardFormFragment : Fragment(R.layout.pay_sheet_card) {
    /**
     * Evaluated on each use; if the host is not PaySheetActivity, the cast throws.
     */
    private val sheet get() = requireActivity() as PaySheetActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val model = sheet.cardModel
        val error = view.findViewById<TextView>(R.id.cardError)
        view.findViewById<Button>(R.id.cardPayButton).setOnClickListener {
            // Clears the last decline reason so it does not linger over a new attempt.
            error.text = ""
            // The field texts are read at tap time, keyed by the names pay receives (cardNumber,
            // expiry, cvc).
            val card = mapOf("cardNumber" to R.id.cardNumber, "expiry" to R.id.cardExpiry, "cvc" to R.id.cardCvc)
                .mapValues { view.findViewById<EditText>(it.value).text.toString() }
            // Launched in the view's lifecycle scope, so leaving the screen cancels a payment
            // still suspended in pay.
            viewLifecycleOwner.lifecycleScope.launch { model.pay(card, requireDeviceAuth = true, this@CardFormFragment) }
        }
        viewLifecycleOwner.lifecycleScope.launch { model.errors.collect { error.text = it.message } }
        // Each emitted phone number swaps this screen for a new SMS screen.
        viewLifecycleOwner.lifecycleScope.launch { model.confirmation.collect { sheet.show(SmsCodeFragment.of(it)) } }
    }
}

/**
 * The sheet's SMS code screen (layout pay_sheet_sms) on [VerificationViewModel]: asks for a code as
 * it opens, shows where it went, the resend countdown and a wrong code's reason; a right code has the
 * card payment followed to its outcome.
 */
class SmsCodeFragment : Fragment(R.layout.pay_sheet_sms) {
    private val sheet get() = requireActivity() as PaySheetActivity
    internal lateinit var model: VerificationViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing phone argument becomes an empty string rather than null.
        model = sheet.cardModel.verification(requireContext(), requireArguments().getString(PHONE).orEmpty())
        val message = view.findViewById<TextView>(R.id.smsMessage)
        val code = view.findViewById<EditText>(R.id.smsCode)
        val error = view.findViewById<TextView>(R.id.smsError)
        val submit = view.findViewById<Button>(R.id.smsSubmit)
        val resend = view.findViewById<Button>(R.id.smsResend)
        val scope = viewLifecycleOwner.lifecycleScope
        code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Forwards the whole current text on every edit, not only the changed part.
            override fun afterTextChanged(s: Editable) = model.onCodeChanged(s.toString())
        })
        submit.setOnClickListener { error.text = ""; scope.launch { model.submitCode(code.text.toString()) } }
        resend.setOnClickListener { scope.launch { startResend(model) } }
        scope.launch {
            model.state.collect { state ->
                message.text = state.message?.text.orEmpty()
                // Submit needs the flag set and no request in flight, so a second tap cannot
                // resubmit while loading.
                submit.isEnabled = state.flag.value && !state.isLoading
                resend.isEnabled = state.timer == VerificationState.Timer.Finished
                // While the timer counts, the button shows the countdown text; otherwise it shows
                // its usual label.
                resend.text = (state.timer as? VerificationState.Timer.Counting)?.text ?: getString(R.string.pay_sheet_resend)
            }
        }
        // Every event reduces the state again with the model's current phone number and SMS
        // constraints.
        scope.launch { model.events.collect { model.reduce(PhoneNumberSentReducer(model, StartParams(model.phoneNumber, model.smsConstraints))) } }
        scope.launch { model.errors.collect { error.text = it.message } }
        scope.launch {
            // Success and failure both run the card model's purchase flow; other states are
            // ignored.
            model.paymentState.collect { state ->
                when (state) {
                    is PaymentState.Completed, is PaymentState.Failed -> purchaseFlow(sheet.cardModel)
                    else -> Unit
                }
            }
        }
        // Requests a code each time the view is created, the same call the resend button makes.
        scope.launch { startResend(model) }
    }

    companion object {
        private const val PHONE = "phone"

        /**
         * The number travels in the arguments bundle, which the fragment keeps when it is
         * recreated.
         */
        fun of(phoneNumber: String) = SmsCodeFragment().apply { arguments = Bundle().apply { putString(PHONE, phoneNumber) } }
    }
}

/**
 * The sheet's result screen (layout pay_sheet_result): a paid invoice shows the success screen's
 * message and closes by itself after a while ([DelayedEmitter], [CloseScreenAction]); a failure shows
 * its error until closed. Either way the sheet finishes with the result's code.
 */
class PaymentResultFragment : Fragment(R.layout.pay_sheet_result) {
    private val sheet get() = requireActivity() as PaySheetActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a stored result the screen stays as inflated, with no handlers attached.
        val result = sheet.lastResult ?: return
        val message = view.findViewById<TextView>(R.id.resultMessage)
        if (result.finishCode == FinishCode.SUCCESSFUL_PAYMENT) {
            val model = sheet.successModel
            model.pendingEvent = result.finishCode
            message.text = getString(model.uiState.value.message)
            val close = CloseScreenAction(model)
            view.findViewById<Button>(R.id.resultClose).setOnClickListener { close.close() }
            // The button and the delayed emitter call the same close action, and whichever comes
            // first closes the screen.
            viewLifecycleOwner.lifecycleScope.launch { DelayedEmitter().emitAfterDelay(FlowCollector { close.close() }) }
        } else {
            message.text = when (val details = result.errorDetails) {
                is ErrorDetails.Text -> details.message ?: details.description
                is ErrorDetails.MessageResource -> if (details.resourceId == -1) null else getString(details.resourceId)
                null -> null
            }
            view.findViewById<Button>(R.id.resultClose).setOnClickListener {
                // The finish code is recorded before closing because the router's close reads it
                // to choose RESULT_OK or RESULT_CANCELED.
                sheet.finishCodeReceiver.receive(result.finishCode)
                sheet.invoiceModel.router.close()
            }
        }
    }
}
