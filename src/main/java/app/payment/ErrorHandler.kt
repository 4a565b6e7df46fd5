package app.payment

internal class ErrorHandler(private val owner: PaymentFlow) : (Throwable) -> Unit {
    override fun invoke(err: Throwable) {
        // Errors are routed by the current sheet state; in any other state they are dropped.
        when (owner.state.value) {
            is SheetState.Binding -> owner.handleBindingError(err)
            is SheetState.Purchase -> owner.handlePurchaseError(err)
            else -> Unit
        }
    }
}
