/*
 * Shows the localized code-expired text as a plain message and sets the flag to false, keeping the
 * rest of the state.
 */
package app.verification.sms

import app.resources.StringIds

class CodeExpiredReducer(
    private val viewModel: VerificationViewModel
) : Reducer {
    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        message = VerificationState.Message.Text(
            text = viewModel.context.getString(StringIds.nativeSmsCodeExpired)
        ),
        flag = VerificationState.Flag(false)
    )
}
