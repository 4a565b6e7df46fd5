package app.billing2

import logging.Log
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper.getLongOrDefault
import rs.core.json.JsonHelper.getString
import rs.core.json.JsonHelper.putLong
import rs.core.json.JsonHelper.putString

class SkuDetailsJson : SkuDetails {
    override var sku: String = ""
    override var price: String = ""
    override var priceAmountMicros: Long = 0L
    override var currencyCode: String = ""
    override var introductoryPrice: String? = null
    override var introductoryPriceAmountMicros: Long = 0L

    companion object {
        /**
         * Returns null as soon as a required field (sku, price, amount, currency) is absent,
         * logging which one.
         */
        fun fromJson(json: JsonObject): SkuDetailsJson? {
            val skuDetails = SkuDetailsJson()
            skuDetails.sku = json.getString("sku") ?: run {
                Log.warn("sku missing")
                return null
            }

            skuDetails.price = json.getString("price") ?: run {
                Log.warn("price missing")
                return null
            }

            skuDetails.priceAmountMicros = json.getLongOrDefault("priceAmountMicros", 0L)
            // A zero amount counts as missing, so a product priced at 0 micros is rejected along
            // with an absent field.
            if (skuDetails.priceAmountMicros == 0L) {
                Log.warn("priceAmountMicros missing")
                return null
            }

            // The JSON key is priceCurrencyCode while the property is currencyCode. toJson writes
            // the same key so its output can be read back here.
            skuDetails.currencyCode = json.getString("priceCurrencyCode") ?: run {
                Log.warn("priceCurrencyCode missing")
                return null
            }

            // introductory price are optional
            skuDetails.introductoryPrice = json.getString("introductoryPrice")
            // When missing, the introductory fields stay null and 0 rather than failing the parse.
            skuDetails.introductoryPriceAmountMicros = json.getLongOrDefault("introductoryPriceAmountMicros", 0L)

            return skuDetails
        }

        fun toJson(ob: SkuDetails): JsonObject {
            val result = LinkedHashMap<String, JsonElement>()
            result.putString("sku", ob.sku)
            result.putString("price", ob.price)
            result.putLong("priceAmountMicros", ob.priceAmountMicros)
            result.putString("priceCurrencyCode", ob.currencyCode)
            result.putString("introductoryPrice", ob.introductoryPrice)
            result.putLong("introductoryPriceAmountMicros", ob.introductoryPriceAmountMicros)
            return JsonObject(result)
        }
    }
}
