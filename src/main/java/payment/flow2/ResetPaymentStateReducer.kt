/*
 * Reducer that replaces an Idle payment state with a fresh Idle(Unit) and keeps Processing,
 * Completed and Failed as they are; every other field is copied unchanged.
 */
package payment.flow2

import paymentstatus.PaymentState

object ResetPaymentStateReducer : (PaymentViewState) -> PaymentViewState {
    override fun invoke(
        reduceState: PaymentViewState,
    ): PaymentViewState = reduceState
        .copy(
            paymentState = when (reduceState.paymentState) {
                is PaymentState.Idle -> PaymentState.Idle(Unit)

                is PaymentState.Processing,
                is PaymentState.Completed,
                is PaymentState.Failed,
                -> reduceState.paymentState
            }
        )
}
