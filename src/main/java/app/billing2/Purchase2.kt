/*
 * Holds one store purchase, filled either from a store's raw JSON and signature or from a saved
 * "subscription" object, and written back into that object by writeInto. Both the JSON constructor
 * and parseSubscription pass the purchase object through parsePurchase, so both paths fill the
 * same fields by the same rules. parseSubscription reads the layout that writeInto produces.
 */
package app.billing2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import rs.core.json.JsonHelper.createChildObject
import rs.core.json.JsonHelper.getBoolean
import rs.core.json.JsonHelper.getIntOrDefault
import rs.core.json.JsonHelper.getLongOrDefault
import rs.core.json.JsonHelper.getString
import rs.core.json.JsonHelper.putInt
import rs.core.json.JsonHelper.putLong
import rs.core.json.JsonHelper.putString
import rs.core.json.JsonHelper.resolvePath
import rs.core.json.JsonHelper.toPrettyString

class Purchase2 {
    /**
     * Left unset by the no-argument constructor, so reading orderId or sku, including through
     * toString, throws until a parse assigns them.
     */
    lateinit var orderId : String
    lateinit var sku : String
    private var packageName : String? = null

    var serviceId : String? = null

    /** The id of the billing service the purchase was made through ("play", "rustore"...). */
    fun store(): String? = serviceId

    private var originalJson : String? = null
    private var signature : String? = null

    var autoRenewing: Boolean = true
        private set

    var purchaseId: String? = null
    /**
     * Stays -1 when the JSON gives no purchaseState.
     */
    var purchaseState: Int = -1
    /**
     * purchaseTime and estimatedExpirationTime stay 0 when the JSON lacks them.
     */
    var purchaseTime : Long = 0L
    var estimatedExpirationTime : Long = 0L
    var token: String? = null
        private set

    constructor()

    /** The purchase still holds: it has not expired (a store that gives no end time lists only current purchases). */
    val isActive: Boolean
        get() = !yo.lib.mp.model.billing.BillingModel.isPurchaseExpired(this)

    /**
     * Keeps the raw text and signature, then parses the text. A JSON without orderId or productId
     * makes checkNotNull throw IllegalStateException.
     */
    constructor(originalJson: String, signature: String) : this() {
        this.originalJson = originalJson
        this.signature = signature

        parsePurchase(JsonHelper.parseElement(originalJson))
    }

    override fun toString(): String {
        var ret = "Purchase. sku=$sku, purchaseState=$purchaseState"
        originalJson?.let {
            ret += ", json: $it"
        }
        return ret
    }

    /**
     * Two purchases are equal when sku, orderId, autoRenewing, purchaseState, token and purchaseId
     * all match. Package name, times, service id and the raw JSON are not compared.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Purchase2 -> false
            else -> {
                sku == other.sku &&
                orderId == other.orderId &&
                autoRenewing == other.autoRenewing &&
                purchaseState == other.purchaseState &&
                token == other.token &&
                purchaseId == other.purchaseId
            }
        }
    }

    override fun hashCode() = originalJson?.hashCode() ?: 0

    private fun parsePurchase(purchaseObject: JsonElement) {
        orderId = checkNotNull(getString(purchaseObject, "orderId"))
        sku = checkNotNull(getString(purchaseObject, "productId"))
        packageName = getString(purchaseObject, "packageName")
        purchaseState = getIntOrDefault(purchaseObject, "purchaseState", -1)
        // Takes "token" first and falls back to "purchaseToken", so either key fills token.
        token = getString(purchaseObject, "token") ?: getString(purchaseObject, "purchaseToken")

        purchaseId = getString(purchaseObject, "purchaseId")

        purchaseTime = getLongOrDefault(purchaseObject, "purchaseTime", 0)

        estimatedExpirationTime = getLongOrDefault(purchaseObject, "estimatedExpirationTime", 0)

        // Becomes false when the key is missing, although the field starts out true.
        autoRenewing = getBoolean(purchaseObject, "autoRenewing", false)
    }

    /**
     * Reads subscription.signature, subscription.serviceId and subscription.purchase. When the
     * purchase object is missing, the purchase fields keep their previous values, so orderId and
     * sku stay unset on a fresh instance.
     */
    fun parseSubscription(json: JsonObject?) {
        val subscription = resolvePath(json, "subscription")
        signature = getString(subscription, "signature")
        serviceId = getString(subscription, "serviceId")
        val purchaseObject = resolvePath(subscription, "purchase")
        purchaseObject?.let { parsePurchase(purchaseObject) }
        // The pretty-printed purchase object is kept as the raw JSON, which writeInto may later
        // write back unchanged.
        originalJson = toPrettyString(purchaseObject)
    }

    fun writeInto(parent: MutableMap<String, JsonElement>) {
        val subscription = createChildObject(parent, "subscription")
        putString(subscription, "signature", signature)
        putString(subscription, "serviceId", serviceId)

        // Purchases of these services are written back as their original JSON
        val json = originalJson
        // Only play and huawei purchases with kept raw JSON are copied verbatim. Any other
        // purchase gets a rebuilt object without token, packageName or autoRenewing, so reading it
        // back gives a null token and autoRenewing false.
        if (json != null && (serviceId == "play" || serviceId == "huawei")) {
            subscription.put("purchase", JsonHelper.parseElement(json))
        } else {
            val purchase = createChildObject(subscription, "purchase")
            putString(purchase, "orderId", orderId)
            putString(purchase, "productId", sku)
            putString(purchase, "purchaseId", purchaseId)
            putInt(purchase, "purchaseState", purchaseState)
            putLong(purchase, "purchaseTime", purchaseTime)
            putLong(purchase, "estimatedExpirationTime", estimatedExpirationTime)
        }
    }
}
