/*
 * Zero-argument function object that, on each invoke, serializes the purchase id and user email
 * into a JSON body and wraps it in an ApiRequest for the receipt send path with an empty map.
 */
package app.payment

import kotlin.jvm.internal.Lambda
import org.json.JSONObject
import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.pay.model.PurchaseId

class PurchaseReceiptRequest(
    val service: ReceiptService,
    val purchaseId: PurchaseId,
    val userEmail: AppUserEmail
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        val requestMap = mapOf(
            "purchaseId" to purchaseId.value,
            "email" to userEmail.value
        )

        val json = JSONObject(requestMap).toString()
        // Removes every backslash from the serialized JSON, such as the escape org.json puts
        // before each slash.
        val cleaned = json.replace("\\", "", false)
        val request = NetworkRequest.ApiRequest(
            "v1/monetization/api/receipt/send",
            emptyMap(),
            cleaned
        )

        return request
    }
}
