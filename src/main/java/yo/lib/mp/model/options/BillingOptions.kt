package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsGroup
import yo.lib.mp.model.YoModel

/** The billing model's state in options.json: purchase, coupons, pending change, stored products. */
object BillingOptions : OptionsGroup("billing") {
    override fun doReadJson(json: JsonObject?) {
        if (json == null) return
        YoModel.billingModel.readJson(json)
        // The stored purchase and coupons decide the licence.
        YoModel.licenseManager.updateUnlimited()
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }
}
