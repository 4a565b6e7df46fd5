/*
 * Changes the purchase type of the stored product purchase.
 */
package app.payment

import ru.rustore.sdk.pay.model.PurchaseType

class ProductPurchaseTypeUpdater(
    val repository: ProductPurchaseRepository,
) {
    /**
     * A null stored purchase leaves storage untouched; otherwise a copy with the new type replaces
     * it.
     */
    fun setPurchaseType(purchaseType: PurchaseType) {
        repository.storage.productPurchase
            ?.copy(purchaseType = purchaseType)
            ?.let { repository.storage.productPurchase = it }
    }
}
