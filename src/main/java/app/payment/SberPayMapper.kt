/*
 * Builds a SberPay payment from a payment DTO, wrapping the ids and the URL in model types and
 * resolving the purchase type through the dependencies' mapper.
 */
package app.payment

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException.RuStorePaymentCommonException
import ru.rustore.sdk.pay.model.Url

/**
 * Maps SberPay {@link PaymentDto} to {@link SberPayPayment}.
 */
class SberPayMapper(
    private val dependencies: PurchaseDependencies,
) {

    operator fun invoke(dto: PaymentDto): SberPayPayment {
        val purchaseId: PurchaseId = PurchaseId(dto.purchaseId)
        val invoiceId: InvoiceId = InvoiceId(dto.invoiceId)
        val paymentUrl = dto.paymentUrl
        // A null, empty or whitespace-only URL is logged through the dependencies' logger and then
        // thrown, so callers get no payment object.
        if (paymentUrl == null || paymentUrl.isBlank()) {
            val exception: RuStorePaymentCommonException = RuStorePaymentCommonException(
                "The payment URL for sber pay is invalid",
            )
            dependencies.logger.error(exception)
            throw exception
        }
        val urlObject: Url = Url(dto.paymentUrl)
        // Resolved only after the URL check, so an invalid URL stops the mapping before this
        // mapper runs.
        val purchaseType: PurchaseType = dependencies.purchaseTypeMapper.invoke(dto.purchaseType)
        return SberPayPayment(
            paymentUrl = urlObject,
            purchaseId = purchaseId,
            invoiceId = invoiceId,
            purchaseType = purchaseType,
        )
    }
}
