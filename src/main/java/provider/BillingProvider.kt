package provider

import android.app.Activity
import android.content.Intent
import app.billing2.ProductDetailsInfo
import app.billing2.Purchase2
import app.billing2.SkuDetails
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.task.RsTask
import store.BillingRequest

/**
 * A store's billing back end (Play): products, the user's purchases and the purchase flow.
 */
interface BillingProvider {
    /** Dispatched after each replacement of the stored purchases. */
    val purchaseEvents: EventSignal

    /** The products to query; must be set before createSubscriptionTask. */
    var productIds: ArrayList<String>

    fun getId(): String
    fun isRestoring(): Boolean
    fun isInventoryLoaded(): Boolean
    fun getPurchases(): MutableList<Purchase2>
    fun getSkuDetails(): MutableList<SkuDetails>
    fun getProductDetails(): MutableList<ProductDetailsInfo>
    fun getManageSubscriptionUrl(skuId: String): String

    fun createSubscriptionTask(force: Boolean): RsTask
    fun loadSubscriptions(request: BillingRequest, checkInventory: Boolean, b: ((List<Purchase2>?, RsError?) -> Unit)?)
    fun reportUnsupported(callback: (Boolean) -> Unit)

    fun purchaseSku(activity: Activity, requestCode: Int, skuId: String, oldSkuId: String?, billingType: String, errorCallback: (Boolean) -> Unit)
    fun launchSubscription(activity: Activity, productDetails: ProductDetailsInfo, offerIndex: Int, oldSkuId: String?, errorCallback: (Boolean) -> Unit)
    fun handlePurchaseFlowResult(data: Intent?)
    fun handleActivityIntent(intent: Intent)
}
