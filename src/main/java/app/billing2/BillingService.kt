package app.billing2

import rs.core.event.EventSignal
import rs.core.task.RsTask

interface BillingService {
    val id: String
    val productDetails: List<SkuDetails>
    val purchases: List<Purchase2>

    fun isInitialized(): Boolean
    fun isReady(): Boolean

    fun queryProducts(requestFullList: Boolean): RsTask
    fun findPrice(sku: String): String?

    val skus: List<String>
    val events: EventSignal

    fun setListener(listener: (task: Any?) -> Unit)
    fun setPurchases(purchases: ArrayList<Purchase2>)

    fun requestPurchases(op: RequestType, onBehalf: Boolean, onCompleteListener: ((responseCode: Any?, purchases: Any?) -> Unit)? = null)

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
