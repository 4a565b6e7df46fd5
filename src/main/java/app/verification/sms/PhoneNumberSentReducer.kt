/*
 * Copies the code length from the start parameters into the state, shows a hint naming their phone
 * number, and asks the view model's resend policy whether resending is allowed.
 */
package app.verification.sms

import app.resources.StringIds
import params.StartParams

class PhoneNumberSentReducer(
    private val viewModel: VerificationViewModel,
    private val startParams: StartParams
) : Reducer {

    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        codeLength = startParams.constraints.codeLength,
        message = VerificationState.Message.Hint(
            text = viewModel.context.getString(
                StringIds.codeSentOn, startParams.phoneNumber
            )
        ),
        canResend = viewModel.resendPolicy.allowsResend()
    )
}
