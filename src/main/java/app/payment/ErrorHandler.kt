package app.payment

class ErrorHandler(private val owner: PaymentFlow) : (Throwable) -> Unit {
    override fun invoke(err: Throwable) {
        // Errors are routed by the current sheet state; in any other state they are dropped.
        when (owner.state.value) {
            is SheetState.Binding -> owner.handleBindingError(err)
            is SheetState.Purchase -> owner.handlePurchaseError(err)
            else -> Unit
        }
    }

    /** The same routing, under the names ErrorCallback and ErrorHandlerAction call. */
    fun onError(err: Throwable) = invoke(err)

    fun handleError(err: Throwable) = invoke(err)
}
