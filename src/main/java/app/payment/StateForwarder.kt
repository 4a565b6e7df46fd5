/*
 * Pushes each sheet state it receives into the session's state holder.
 */
package app.payment

public class StateForwarder(private val stateHolder: PaymentSession) : (SheetState) -> Unit {
  public override fun invoke(it: SheetState) {
    stateHolder.stateHolder.update(it)
  }
}
