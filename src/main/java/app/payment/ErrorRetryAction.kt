/*
 * On any error, ignores the throwable and reruns the action with the stored SheetState.
 */
package app.payment

internal class ErrorRetryAction(private val action: PresenterCallback, private val item: SheetState) : (Throwable) -> Unit {

	override fun invoke(exception: Throwable) {
		action.invoke(item)
	}
}
