/*
 * A callback that does nothing, for places that require one.
 */
package payment.flow

object NoOpPaymentCallback : () -> Unit {
    override fun invoke() {}
}
