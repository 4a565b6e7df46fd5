/*
 * Fetches new SMS constraints while loading is shown. It then either marks the timer failed, or
 * emits an event and starts the countdown. A failed fetch is passed to emitError.
 */
package app.verification.sms

import app.ui.toPaymentError

suspend fun startResend(viewModel: VerificationViewModel) {
    viewModel.reduce(reducer = LoadingReducer)

    viewModel.codeReceiver.receive().onSuccess {
        // The constraints are stored before the validity check, so invalid ones also replace the
        // previous constraints.
        viewModel.smsConstraints = it

        when(it.isValid) {
            false -> viewModel.reduce(reducer = ErrorReducer)
            else -> {
                viewModel.events.emit(Unit)

                ResendCountDownTimer(
                    millis = it.resendSeconds * 1000L,
                    viewModel = viewModel
                ).start()
            }
        }
    }.onFailure { failure ->
        viewModel.emitError(
            toPaymentError(null, failure)
        )
    }
    // This runs after either outcome and ends the loading state.
    viewModel.reduce(reducer = ClearReducer)
}
