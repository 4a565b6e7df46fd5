/*
 * Adapts an ErrorHandler into a Throwable callback by forwarding each throwable to handleError.
 */
package app.payment

public class ErrorHandlerAction(public val errorHandler: ErrorHandler) : (Throwable) -> Unit {

  public override fun invoke(throwable: Throwable) {
    errorHandler.handleError(throwable)
  }
}
