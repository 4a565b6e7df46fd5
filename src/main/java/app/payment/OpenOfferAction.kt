/*
 * A callback that forwards each invocation to the session's openOffer.
 */
package app.payment

internal class OpenOfferAction(private val session: PaymentFlow) : () -> Unit {
    override fun invoke() = session.openOffer()
}
