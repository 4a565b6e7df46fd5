/*
 * Supplies a request config for the bank path with no analytics parameters.
 */
package app.payment

public object BankApiRequestProvider : () -> Any {

  public override fun invoke(): Any = ErrorMapper.RequestConfig(
    path = "api/v1/bank",
    analyticsParams = emptyMap(),
  )
}
