/*
 * Rebuilds the hint that names the view model's phone number and recomputes the flag from the
 * entered code.
 */
package app.verification.sms

import app.resources.StringIds

class CodeValidationReducer(
    private val viewModel: VerificationViewModel,
    private val code: String
) : Reducer {

    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        message = VerificationState.Message.Hint(
            text = viewModel.context.getString(
                StringIds.codeSentOn, viewModel.phoneNumber
            )
        ),
        flag = VerificationState.Flag(
            code.matches(viewModel.smsConstraints.codeRegex.toRegex()) &&
                    code.length == viewModel.smsConstraints.codeLength
        )
    )
}
