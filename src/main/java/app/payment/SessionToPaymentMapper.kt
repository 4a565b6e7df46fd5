/*
 * Maps a payment state to a Single for the payment request. Anonymous and authorized states run
 * the session manager's session call and then build the request, while web payments build it from
 * a callable.
 */
package app.payment

import reactive.single.Single
import app.reactive.flatMap

public class SessionToPaymentMapper(
  private val sessionHolder: RequestFactory,
  private val repository: ScreenEvent,
  private val parameterFactory: RequestFactory,
  private val errorMapper: ErrorMapper,
) : (Any) -> Any {

  public override fun invoke(it: Any): Any {
    // This unchecked cast throws ClassCastException for any input that is not a PaymentState.
    val sessionState = it as PaymentState

    return when (sessionState) {
      is PaymentState.AnonymousPayment,
      is PaymentState.AuthorizedPayment,
      -> {
        val sessionManager = sessionHolder.sessionManager
        sessionManager
          .withSession(SessionCall(sessionManager))
          .flatMap(RequestBuilder(parameterFactory, errorMapper))
      }

      is PaymentState.WebPayment    -> {
        Single.fromCallable(WebPaymentRequest(sessionHolder, repository))
      }
    }
  }
}
