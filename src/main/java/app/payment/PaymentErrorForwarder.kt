package app.payment

/**
 * Passes a payment error on to the flow's listener.
 */
class PaymentErrorForwarder(
    private val owner: PaymentFlow,
) {

    operator fun invoke(error: PaySheetError) {
        // The listener is read on each call, so errors go to whichever listener the flow holds at
        // that moment.
        owner.listener.onError(error)
    }
}
