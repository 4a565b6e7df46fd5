package app.payment

import app.reactive.SingleEmitter

/**
 * Completes the emitter with the payment info string as the result.
 */
public class PaymentInfoConsumer(public val emitter: SingleEmitter) : (String) -> Unit {

  public override fun invoke(paymentInfo: String) {
    emitter.onSuccess(paymentInfo)
  }
}
