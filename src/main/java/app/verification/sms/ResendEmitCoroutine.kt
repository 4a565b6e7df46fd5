/*
 * Emits a single Unit value through the view model's events.
 */
package app.verification.sms

suspend fun resendEmit(viewModel: VerificationViewModel) {
    viewModel.events.emit(Unit)
}
