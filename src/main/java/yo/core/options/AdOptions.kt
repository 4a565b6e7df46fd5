/*
 * Keeps two ad switches, for interstitial ads and exit ads, in the "ad" options group. Both start
 * on and are read from and written to its JSON.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Which kinds of full-screen ads may be shown. */
object AdOptions : OptionsGroup("ad") {
    private var isInterstitialEnabled = true
    private var isExitAdEnabled = true

    fun isInterstitialEnabled(): Boolean = isInterstitialEnabled

    fun isExitAdEnabled(): Boolean = isExitAdEnabled

    override fun doReadJson(json: JsonObject?) {
        // A missing value falls back to true.
        isInterstitialEnabled = JsonHelper.getBoolean(json, "interstitialEnabled", true)
        isExitAdEnabled = JsonHelper.getBoolean(json, "exitAdEnabled", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // The true passed here is the default each value is compared against before it is written.
        JsonHelper.putBooleanIfChanged(parent, "interstitialEnabled", isInterstitialEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "exitAdEnabled", isExitAdEnabled, true)
    }
}
