/*
 * Immutable payment screen state, replaced through copy by reducers and session callbacks rather
 * than mutated.
 */
package payment.flow2

import paymentstatus.PaymentState
import invoice.Invoice

data class PaymentViewState(
    val paymentState: PaymentState,
    val invoice: Invoice?,
    val showCards: Boolean = false,
    val needToLoadBrandInfo: Boolean,
    val isSandbox: Boolean,
    val loadingUserMessage: String?,
)
