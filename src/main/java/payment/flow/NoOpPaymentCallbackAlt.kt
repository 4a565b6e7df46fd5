/*
 * A callback that does nothing, for places that require one.
 */
package payment.flow

object NoOpPaymentCallbackAlt : () -> Unit {
    override fun invoke() {}
}
