/*
 * Builds, on each invoke, text naming the flow's current state.
 */
package payment.flow

class CheckPaymentLongPollingMessage(
    private val state: PaymentFlow,
) : () -> Any {
    override fun invoke(): Any = "checkPaymentLongPollingState ${state.stateHolder.currentState()}"
}
