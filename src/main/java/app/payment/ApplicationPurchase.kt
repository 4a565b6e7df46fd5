/*
 * Immutable record of an application purchase: its purchase and invoice ids, status, purchase type
 * and application info, with data-class equality and copy.
 */
package app.payment

import java.io.Serializable
import ru.rustore.sdk.pay.model.ApplicationPurchaseStatus
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

/**
 * Java serialization of an instance works only if each field value is itself serializable at
 * runtime.
 */
public data class ApplicationPurchase(
  public val purchaseId: PurchaseId,
  public val invoiceId: InvoiceId,
  public val status: ApplicationPurchaseStatus,
  public val purchaseType: PurchaseType,
  public val applicationInfo: ApplicationInfo,
) : Serializable
