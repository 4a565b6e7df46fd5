package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsGroup
import yo.lib.mp.model.YoModel

/** The billing model's state in options.json: purchase, coupons, pending change, stored products. */
object BillingOptions : OptionsGroup("billing") {
    override fun doReadJson(json: JsonObject?) {
        if (json != null) YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }
}
