/*
 * Builds, each time it is invoked, a request with a body that sends the chosen coupons and
 * optional bonus state to one purchase's discount endpoint.
 */
package app.payment

import kotlin.jvm.internal.Lambda
import org.json.JSONObject
import ru.rustore.sdk.pay.model.PurchaseId

internal class ApplyDiscountRequest(
    private val purchaseId: PurchaseId,
    private val context: DiscountContext,
    private val selectedCoupons: List<CouponUiModel>,
    private val bonusState: BonusState?
) : Lambda<ApiRequest>(0), () -> ApiRequest {

    override fun invoke(): ApiRequest {
        val endpoint = "v1/monetization/api/purchase/${purchaseId.value}/discount"
        // "bonuses" is always present in the body, null when no bonus state is given
        val bodyMap = buildMap<String, Any?> {
            put("selectedCoupons", selectedCoupons)
            // A given bonus state is sent by its name, nested as an object under the key "state".
            put("bonuses", bonusState?.let { JSONObject(mapOf("state" to it.name)) })
        }
        return ApiRequest.WithBody(endpoint, JSONObject(bodyMap).toString())
    }
}
