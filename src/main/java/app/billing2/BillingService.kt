package app.billing2

import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.task.RsTask
import store.BillingRequest

/**
 * A store's billing service (Play, RuStore, ...) as the billing model sees it: its products, the
 * user's purchases, and events dispatched after each update of the purchases.
 */
interface BillingService {
    val id: String
    val skuDetailsList: List<SkuDetails>
    val purchases: List<Purchase2>

    fun isInitialized(): Boolean
    fun isReady(): Boolean

    /** False where the service can't be used on this device (store missing, billing unsupported). */
    fun isAvailable(): Boolean

    /** Calls back once the service has settled, with whether it had been ready before. */
    fun onReady(callback: (Boolean) -> Unit)

    /** The products skuDetailsTask asks the store about. */
    fun setProductIds(ids: List<String>)

    fun skuDetailsTask(requestFullList: Boolean): RsTask
    fun findPrice(sku: String): String?

    /** Introductory offers of the subscriptions. */
    fun coupons(): List<CouponsListDto>

    /** The store's page where the user manages this product's subscription. */
    fun subscriptionUrl(productId: String): String?

    val skus: List<String>
    val events: EventSignal

    /** Dispatched when the service's products or purchases change. */
    val onChange: EventSignal
        get() = events

    /** The products with their offers, for a service that lists them so; empty where skuDetailsList holds them. */
    val products: List<billing.ServiceProduct>
        get() = emptyList()

    /** Where the user stops the subscription to productId: the store's page, null where it can't be managed. */
    fun getSubscriptionManagement(productId: String): String? = subscriptionUrl(productId)

    fun setListener(listener: (task: Any?) -> Unit)
    fun setPurchases(purchases: ArrayList<Purchase2>)

    /** Loads the user's purchases from the store; force reloads them even when already loaded. */
    fun fetchPurchases(op: BillingRequest?, force: Boolean, onCompleteListener: ((List<Purchase2>?, RsError?) -> Unit)? = null)

    companion object {
        // Linear scan that returns the index of the first entry with this sku. It returns -1 when
        // none matches or the list is empty.
        fun indexOfSku(list: List<SkuDetails>, sku: String): Int {
            var i = 0
            for (o in list) {
                if (sku == o.sku) {
                    return i
                }
                i++
            }

            return -1
        }
    }
}
