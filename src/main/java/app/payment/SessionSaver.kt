/*
 * Stores the given payment state in the manager's session store and returns it unchanged.
 */
package app.payment

class SessionSaver(private val owner: SessionManager) : (PaymentState) -> PaymentState {
    override fun invoke(session: PaymentState): PaymentState {
        owner.sessionStore.session.set(session)
        return session
    }
}
