/*
 * Puts a fixed common payment exception on the given error builder, reporting an invalid deeplink
 * scheme and listing the allowed scheme characters.
 */
package app.payment

import app.operation.Operation
import ru.rustore.sdk.pay.model.RuStorePaymentException

public object InvalidDeeplinkSchemeHandler : (Operation.ErrorBuilder) -> Unit {

  override fun invoke(builder: Operation.ErrorBuilder) {
    builder.setError(
      RuStorePaymentException.RuStorePaymentCommonException(
        "Invalid deeplink scheme. Scheme must contain only ASCII letters, digits, '+', '-', '.' and start with a letter",
      ),
    )
  }
}
