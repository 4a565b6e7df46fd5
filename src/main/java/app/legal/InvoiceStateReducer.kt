/*
 * Computes the next invoice screen state for one InvoiceAction. It matches the invoice's payment
 * methods against the way selected in the view model, builds payment info for the button, and
 * hands everything to the view model's mapper.
 */
package app.legal

import app.dto.PaymentMethod
import app.invoice.InvoiceAction
import app.invoice.InvoiceDetailsModel
import app.invoice.InvoiceScreenState
import paymentmethod.PaymentMethodInfo
import app.ui.toErrorInfo
import app.ui.toPaymentWay

internal class StateReducer(
    private val action: InvoiceAction,
    private val viewModel: InvoiceDetailsViewModel
) {
    operator fun invoke(
        state: InvoiceScreenState
    ): InvoiceScreenState {
        val invoice: InvoiceDetailsModel? = state.invoice
        val invoiceNumber: String? = invoice?.invoiceNumber
        // Picks the first invoice payment method whose type maps to a payment way with the same
        // ordinal as the selected way.
        val invoicePaymentMethod: PaymentMethod? = invoice?.paymentMethods
            ?.asSequence()
            ?.firstOrNull {
                it.type.toPaymentWay()?.ordinal == viewModel.paymentWaySelector.selectedWay().value?.ordinal
            }
        val currentMethod: String? = invoicePaymentMethod?.paymentMethodId
        // Idle, Loading and Loaded all give card info, with empty strings when the invoice number
        // or method id is missing. Only Failed turns its throwable into error info.
        val paymentInfo: PaymentMethodInfo = when (action) {
            is InvoiceAction.Idle,
            is InvoiceAction.Loading -> PaymentMethodInfo.Card(
                orderNumberOrPhone = invoiceNumber.orEmpty(),
                paymentMethodId = currentMethod.orEmpty()
            )
            is InvoiceAction.Loaded -> PaymentMethodInfo.Card(
                orderNumberOrPhone = invoiceNumber.orEmpty(),
                paymentMethodId = currentMethod.orEmpty()
            )
            is InvoiceAction.Failed -> action.throwable.toErrorInfo()
        }
        // The invoice and payment-ways flag are carried over from the current state; only the
        // action and the rebuilt button change.
        return viewModel.mapper.map(
            invoice = state.invoice,
            action = action,
            paymentButton = viewModel.paymentButtonFactory.create(
                info = paymentInfo,
            ),
            isPaymentWaysShown = state.isPaymentWaysShown
        )
    }
}
