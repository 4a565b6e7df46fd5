/*
 * Runs an optional device-authentication step before the payment continues. If authentication is
 * required and available, the flow suspends on the authenticator's prompt. Success calls proceed.
 * Any failure picks a message for its failure kind and routes to a result screen that carries that
 * error, a fallback to the payment screen with the default method kind, and an
 * unhandled-form-error code.
 */
package payment.flow2

import deviceauth.DeviceAuthPrompt
import deviceauth.DeviceAuthResult
import androidx.fragment.app.Fragment
import app.resources.StringIds
import navigation.ScreenState
import navigation.ScreenType
import payment.flow.FinishCode
import result.ErrorDetails
import results.ScreenResult
import paymentmethod.PaymentMethodInfo

internal suspend fun deviceAuthFlow(
    requireDeviceAuth: Boolean,
    viewModel: CardRepository,
    fragment: Fragment,
) {
    // Both conditions must hold; if either is false, no prompt is shown and the else branch
    // proceeds at once.
    if (requireDeviceAuth && viewModel.deviceAuth.isAvailable()) {
        when (val result = viewModel.authenticator
            .authenticate(
                fragment = fragment,
                prompt = DeviceAuthPrompt(
                    title = fragment.getString(StringIds.ru_router_device_auth_title),
                    cancelLabel = fragment.getString(StringIds.ru_router_device_auth_cancel)
                )
            )) {
            is DeviceAuthResult.Success -> viewModel.proceed()

            is DeviceAuthResult.Failure -> {
                // This when is used as a value with no else, so it must cover every failure
                // subtype; adding a subtype breaks compilation here until it is mapped to a
                // message.
                val messageRes = when (result) {
                    is DeviceAuthResult.Failure.Cancelled -> StringIds.ru_router_device_auth_cancelled

                    is DeviceAuthResult.Failure.Locked -> StringIds.ru_router_device_auth_locked

                    is DeviceAuthResult.Failure.Unknown ->
                        StringIds.ru_router_device_auth_unknown
                }

                // A failure never calls proceed; control leaves through the router instead.
                viewModel
                    .router
                    .navigate(
                        ScreenResult(
                            error = ErrorDetails.Text(message = fragment.getString(messageRes), null, null),
                            fallbackScreen = ScreenState(
                                type = ScreenType.PAYMENT,
                                paymentMethodKind = PaymentMethodInfo.Kind.DEFAULT,
                            ),
                            resultCode = FinishCode.UNHANDLED_FORM_ERROR
                        )
                    )
            }
        }
    } else {
        viewModel.proceed()
    }
}
