/*
 * Reads and writes a product's price details as a flat JSON object. fromJson accepts only objects
 * that carry sku, price, a non-zero priceAmountMicros and priceCurrencyCode. toJson writes those
 * same keys, so details with all of them set read back through fromJson. The currency is stored
 * under the key priceCurrencyCode, not currencyCode.
 */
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
         * Each missing required field logs a warning and returns null, stopping at the first one
         * checked. For example, an object without price is rejected before its currency is looked
         * at.
         */
        fun fromJson(json: JsonObject): SkuDetailsJson? {
            val skuDetails = SkuDetailsJson()
            skuDetails.sku = getString(json, "sku") ?: run {
                Log.warning("sku missing")
                return null
            }

            skuDetails.price = getString(json, "price") ?: run {
                Log.warning("price missing")
                return null
            }

            skuDetails.priceAmountMicros = getLongOrDefault(json, "priceAmountMicros", 0L)
            // A zero amount counts as missing, so a product priced at 0 micros is rejected as
            // well.
            if (skuDetails.priceAmountMicros == 0L) {
                Log.warning("priceAmountMicros missing")
                return null
            }

            skuDetails.currencyCode = getString(json, "priceCurrencyCode") ?: run {
                Log.warning("priceCurrencyCode missing")
                return null
            }

            // introductory price are optional
            skuDetails.introductoryPrice = getString(json, "introductoryPrice")
            // Absent introductory values leave null and 0, and the object is still accepted.
            skuDetails.introductoryPriceAmountMicros = getLongOrDefault(json, "introductoryPriceAmountMicros", 0L)

            return skuDetails
        }

        fun toJson(ob: SkuDetails): JsonObject {
            val result = LinkedHashMap<String, JsonElement>()
            putString(result, "sku", ob.sku)
            putString(result, "price", ob.price)
            putLong(result, "priceAmountMicros", ob.priceAmountMicros)
            putString(result, "priceCurrencyCode", ob.currencyCode)
            putString(result, "introductoryPrice", ob.introductoryPrice)
            putLong(result, "introductoryPriceAmountMicros", ob.introductoryPriceAmountMicros)
            return JsonObject(result)
        }
    }
}
