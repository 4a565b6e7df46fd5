/*
 * Checks that a result is a SberPayPayment for the expected purchase id and returns it unchanged.
 */
package app.payment

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SberPayPurchaseValidator(
	private val purchaseId: PurchaseId,
	private val owner: SberPayRepository
) : (Any) -> SberPayPayment {
	override fun invoke(it: Any) : SberPayPayment {
		// The cast is unchecked, so input that is not a SberPayPayment throws ClassCastException
		// before the id check.
		val purchase = it as SberPayPayment
		if (purchase.purchaseId != purchaseId) RuStorePaymentException.RuStorePaymentCommonException("Invalid purchase id for purchase with sber pay").let {
			owner.nonFatalExceptionLogger.reportIfNotCancellation(it)
			throw it
		}
		return purchase
	}
}
