/*
 * Forwards each sheet state change to the payment flow's sheet state handler.
 */
package app.payment

class PresenterCallback(val presenter: PaymentFlow) : Function1<SheetState, Unit> {
    override fun invoke(state: SheetState) {
        presenter.sheetStateHandler.onSheetStateChanged(state)
    }
}
