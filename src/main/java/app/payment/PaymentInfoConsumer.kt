/*
 * Passes the received payment info string to the emitter as its success value.
 */
package app.payment

import reactive.single.SingleEmitter

public class PaymentInfoConsumer(public val emitter: SingleEmitter) : (String) -> Unit {

  public override fun invoke(paymentInfo: String) {
    emitter.onSuccess(paymentInfo)
  }
}
