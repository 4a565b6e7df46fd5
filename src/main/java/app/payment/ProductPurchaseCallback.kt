/*
 * Stores a received purchase in the repository's storage and returns Unit; a value that is not
 * ProductPurchaseData throws ClassCastException.
 */
package app.payment

import kotlin.jvm.internal.Lambda

class ProductPurchaseCallback(
    private val repository: ProductPurchaseRepository,
) : Lambda<Any>(1), (Any) -> Any {
    override fun invoke(productPurchase: Any): Any {
        repository.storage.productPurchase = productPurchase as ProductPurchaseData
        return Unit
    }
}
