/*
 * A (Throwable) -> Unit that passes every throwable unchanged to the wrapped delegate.
 */
package app.payment

internal class ErrorForwarder(private val delegate: (Throwable) -> Unit): (Throwable) -> Unit {

	override fun invoke(t: Throwable) {
		delegate(t)
	}
}
