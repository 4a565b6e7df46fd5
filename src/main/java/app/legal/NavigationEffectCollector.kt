/*
 * Applies payment ways effects to the invoice view model. Loading and Idle re-map the current
 * state with only the action replaced. Failed leaves the state untouched and navigates to an error
 * result.
 */
package app.legal

import app.invoice.InvoiceAction
import app.invoice.InvoiceScreenState
import app.navigation.ScreenResult
import app.navigation.ScreenState
import app.navigation.ScreenType
import app.paymentways.PaymentWaysEffect
import app.ui.toErrorInfo
import app.ui.toErrorMessage
import payment.flow.FinishCode

internal class NavigationEffectCollector(
    private val viewModel: InvoiceDetailsViewModel
) {
    operator fun invoke(effect: PaymentWaysEffect) {
        when (effect) {
            is PaymentWaysEffect.Loading -> {
                // The lambda is called right away on the current state, keeping its invoice,
                // button and payment-ways flag, and passes InvoiceAction.Loading to the mapper.
                viewModel.uiState.value = { state: InvoiceScreenState ->
                    viewModel.mapper.map(
                        invoice = state.invoice,
                        action = InvoiceAction.Loading,
                        paymentButton = state.paymentButton,
                        isPaymentWaysShown = state.isPaymentWaysShown
                    )
                }(viewModel.uiState.value)
            }
            is PaymentWaysEffect.Idle -> {
                // Same re-mapping as the Loading case, but with InvoiceAction.Idle, so the rest of
                // the state carries over unchanged.
                viewModel.uiState.value = { state: InvoiceScreenState ->
                    viewModel.mapper.map(
                        invoice = state.invoice,
                        action = InvoiceAction.Idle,
                        paymentButton = state.paymentButton,
                        isPaymentWaysShown = state.isPaymentWaysShown
                    )
                }(viewModel.uiState.value)
            }
            is PaymentWaysEffect.Failed -> {
                // Builds the same error result the view model builds when its own fetch fails,
                // with finish code UNHANDLED_FORM_ERROR and screen type INVOICE_DETAILS.
                val errorInfo = effect.throwable.toErrorInfo()
                viewModel.router.navigate(
                    ScreenResult(
                        message = toErrorMessage(null, effect.throwable),
                        screenState = ScreenState(
                            screenType = ScreenType.INVOICE_DETAILS,
                            errorInfo = errorInfo
                        ),
                        finishCode = FinishCode.UNHANDLED_FORM_ERROR
                    )
                )
            }
        }
    }
}
