// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the client and its interactors. It answers as RuStore answers a signed-in user who has bought
// nothing: no purchases, every requested product listed at a stand-in price, and a purchase
// attempt ends as cancelled (no payment can be made here). Only a test may give the user a
// purchase, through PurchaseInteractor.setPurchases.
package ru.rustore.sdk.pay

import android.content.Intent
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

class RuStorePayClient private constructor() {
    private val purchaseInteractor = PurchaseInteractor()
    private val productInteractor = ProductInteractor()
    private val userInteractor = UserInteractor()
    private val intentInteractor = IntentInteractor()

    fun getPurchaseInteractor(): PurchaseInteractor = purchaseInteractor
    fun getProductInteractor(): ProductInteractor = productInteractor
    fun getUserInteractor(): UserInteractor = userInteractor
    fun getIntentInteractor(): IntentInteractor = intentInteractor

    companion object {
        val instance: RuStorePayClient by lazy { RuStorePayClient() }
    }
}

class PurchaseInteractor internal constructor() {
    private var purchases: List<Purchase> = emptyList()

    /** For tests only: the purchases getPurchases lists from now on. */
    fun setPurchases(purchases: List<Purchase>) {
        this.purchases = purchases
    }

    fun getPurchases(): Task<List<Purchase>> = Task.success(purchases)

    /** No payment can be made here, so every purchase attempt ends as cancelled by the user. */
    fun purchase(
        params: ProductPurchaseParams,
        preferredPurchaseType: PreferredPurchaseType = PreferredPurchaseType.ONE_STEP,
    ): Task<ProductPurchaseResult> = Task.failure(RuStorePaymentException.ProductPurchaseCancelled())

    /** Confirms a paid two-step purchase; only a purchase a test has set can be confirmed. */
    fun confirmTwoStepPurchase(purchaseId: PurchaseId, developerPayload: DeveloperPayload? = null): Task<Unit> {
        if (purchases.none { it.purchaseId == purchaseId }) {
            return Task.failure(RuStorePaymentException.RuStorePayInvalidActivePurchase("Purchase not found"))
        }
        return Task.success(Unit)
    }
}

class ProductInteractor internal constructor() {
    /** Lists every requested product at a stand-in price in roubles (minor units). */
    fun getProducts(productIds: List<ProductId>): Task<List<Product>> =
        Task.success(productIds.map { id ->
            val subscription = id.value.contains("monthly") || id.value.contains("yearly") || id.value.startsWith("test_day")
            val price = when {
                id.value.contains("monthly") -> 14900
                id.value.contains("yearly") -> 99000
                subscription -> 100
                else -> 199000
            }
            Product(
                productId = id,
                type = if (subscription) ProductType.SUBSCRIPTION else ProductType.NON_CONSUMABLE_PRODUCT,
                price = price,
                currency = "RUB",
                amountLabel = "${price / 100} ₽",
            )
        })
}

class UserInteractor internal constructor() {
    fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> = Task.success(UserAuthorizationStatus.AUTHORIZED)
}

class IntentInteractor internal constructor() {
    /** Return links from bank apps carry nothing for the stand-in to finish. */
    fun proceedIntent(intent: Intent?) {
    }
}
