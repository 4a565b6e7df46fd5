/*
 * Converts a payment DTO into a saved-card or SBP payment by wrapping the ids and mapping the
 * purchase type. The two mappers check the confirmation URL differently: saved card accepts null
 * but rejects a blank string, while SBP requires a non-blank one. Every rejection is logged before
 * it is thrown.
 */
package app.payment

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

public class PurchaseDependencies(
  public val purchaseTypeMapper: PurchaseTypeMapper,
  public val logger: ErrorLogger,
) {

  /**
   * For example, a null URL gives a SavedCard with a null confirmationUrl, while "  " throws.
   */
  public fun mapToPaymentWithSavedCard(dto: PaymentDto): Payment.SavedCard {
    val purchaseId = PurchaseId(dto.purchaseId)
    val invoiceId = InvoiceId(dto.invoiceId)
    val confirmationUrl = dto.confirmationUrl

    if (confirmationUrl != null && confirmationUrl.isBlank()) {
      val e = RuStorePaymentException.RuStorePaymentCommonException(
        "The payment URL for saved card is invalid"
      )

      // The error is logged before the throw, so a caller that catches the exception still leaves
      // a log entry.
      logger.logError(e)
      throw e
    }

    return Payment.SavedCard(
      confirmationUrl = dto.confirmationUrl?.let(::Url),
      purchaseId = purchaseId,
      invoiceId = invoiceId,
      purchaseType = purchaseTypeMapper.map(dto.purchaseType),
    )
  }

  public fun mapToPaymentWithSbp(dto: PaymentDto): Payment.Sbp {
    val purchaseId = PurchaseId(dto.purchaseId)
    val invoiceId = InvoiceId(dto.invoiceId)
    val confirmationUrl = dto.confirmationUrl

    // For example, null, "" and " " all reach the exception below; only a non-blank string is
    // wrapped in Url.
    if (confirmationUrl != null && !confirmationUrl.isBlank()) {
      return Payment.Sbp(
        confirmationUrl = Url(confirmationUrl),
        purchaseId = purchaseId,
        invoiceId = invoiceId,
        purchaseType = purchaseTypeMapper.map(dto.purchaseType),
      )
    }

    val e = RuStorePaymentException.RuStorePaymentCommonException(
      "The payment URL for sbp is invalid"
    )

    logger.logError(e)
    throw e
  }
}
