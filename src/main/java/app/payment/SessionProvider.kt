/*
 * Returns the same Web payment state, given at construction, on every call.
 */
package app.payment

class SessionProvider(private val sessionHolder: PaymentState.Web): () -> PaymentState.Web {
    override fun invoke() = sessionHolder
}
