/*
 * A stateless function that reads paymentBaseUrl from any PaymentState variant.
 */
package app.payment

internal object PaymentBaseUrlSelector : (PaymentState) -> String {

	override fun invoke(state: PaymentState): String {
		return state.paymentBaseUrl
	}
}
