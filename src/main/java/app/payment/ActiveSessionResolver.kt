/*
 * Returns the user from a web payment state, and null for every other payment state.
 */
package app.payment

public class ActiveSessionResolver(public val sessionManager: SessionManager) {

  public fun getActiveRequest(): User? {
    val paymentState = sessionManager.paymentState.reference.get()

    return if (paymentState is PaymentState.Web) {
      paymentState.user
    } else {
      null
    }
  }
}
