/*
 * Forwards each SheetState it receives to the presenter's stateListener.onStateChanged.
 */
package app.payment

internal class ResultHandler2(private val presenter: PaymentFlow) : (SheetState) -> Unit {

	override fun invoke(state: SheetState) {
		presenter.stateListener.onStateChanged(state)
	}
}
