package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

/** Settings of the app's own features kept in the options: the landscape's water, the screensaver, shake, landscape choice. */
object AppOptions : OptionsGroup("app") {
    private var waterEnabled = true
    private var screensaverDisabled = false
    private var accelerometerEnabled = true
    private var landscapeSelected = false
    private var categorySeen = false
    private val nativeLandscapeHistory = NativeLandscapeHistory()
    private var swipeReminderTimestamp = 0L
    private var hudGuideShown = false
    private var inspectorGuideShown = false
    private val eggHunt = EggHunt()
    private var saleTimestamp = 0L
    private val promoTimestamps = HashMap<String, Long>()
    private val promoCounters = HashMap<String, Int>()

    /** The egg hunt event, as the hunt's saved state (EggHuntOptions) has it. */
    class EggHunt {
        /** The hunt is on (the HUD's egg button, or a saved game that is on). */
        fun isEnabled(): Boolean = yo.lib.mp.model.landscape.eggHunt.EggHuntModel(yo.lib.mp.model.options.EggHuntOptions.jsonString).isEnabled
    }

    /** The native landscapes the user has chosen, each once, oldest first. */
    class NativeLandscapeHistory {
        internal val ids = ArrayList<String>()

        fun add(landscapeId: String) {
            if (ids.contains(landscapeId)) return
            ids.add(landscapeId)
            AppOptions.invalidate()
        }
    }

    /** Whether landscapes show their water animated (on unless turned off). */
    fun isWaterEnabled(): Boolean = waterEnabled

    fun setWaterEnabled(value: Boolean) {
        invalidateOnChange(waterEnabled, value)
        waterEnabled = value
    }

    fun isScreensaverDisabled(): Boolean = screensaverDisabled

    fun setScreensaverDisabled(value: Boolean) {
        invalidateOnChange(screensaverDisabled, value)
        screensaverDisabled = value
    }

    /** Whether shaking the device is listened to (on unless turned off). */
    fun isAccelerometerEnabled(): Boolean = accelerometerEnabled

    /** The user has chosen a landscape once. */
    fun setLandscapeSelected(value: Boolean) {
        invalidateOnChange(landscapeSelected, value)
        landscapeSelected = value
    }

    fun nativeLandscapeHistory(): NativeLandscapeHistory = nativeLandscapeHistory

    /** When the time-swipe reminder was last shown, ms; 0 = never. */
    fun getSwipeReminderTimestamp(): Long = swipeReminderTimestamp

    fun isHudGuideShown(): Boolean = hudGuideShown

    fun isInspectorGuideShown(): Boolean = inspectorGuideShown

    fun getEggHunt(): EggHunt = eggHunt

    /** When the current sale promo started, ms; 0 = none. */
    fun getSaleTimestamp(): Long = saleTimestamp

    fun setSaleTimestamp(value: Long) {
        invalidateOnChange(saleTimestamp, value)
        saleTimestamp = value
    }

    /** The session count from which the promo with this key may show; -1 = never. */
    fun getPromoTimestamp(key: String): Long = promoTimestamps[key] ?: 0L

    fun setPromoTimestamp(key: String, value: Long) {
        invalidateOnChange(promoTimestamps[key], value)
        promoTimestamps[key] = value
    }

    fun setPromoCounter(key: String, value: Int) {
        invalidateOnChange(promoCounters[key], value)
        promoCounters[key] = value
    }

    override fun doReadJson(json: JsonObject?) {
        waterEnabled = JsonHelper.getBoolean(json, "waterEnabled", true)
        screensaverDisabled = JsonHelper.getBoolean(json, "screensaverDisabled", false)
        accelerometerEnabled = JsonHelper.getBoolean(json, "accelerometerEnabled", true)
        landscapeSelected = JsonHelper.getBoolean(json, "landscapeSelected", false)
        categorySeen = JsonHelper.getBoolean(json, "categorySeen", false)
        nativeLandscapeHistory.ids.clear()
        JsonHelper.getArray(json, "nativeLandscapeHistory")?.forEach { nativeLandscapeHistory.ids.add(it.jsonPrimitive.content) }
        swipeReminderTimestamp = JsonHelper.getLongOrDefault(json, "swipeReminderTimestamp", 0L)
        hudGuideShown = JsonHelper.getBoolean(json, "hudGuideShown", false)
        inspectorGuideShown = JsonHelper.getBoolean(json, "inspectorGuideShown", false)
        saleTimestamp = JsonHelper.getLongOrDefault(json, "saleTimestamp", 0L)
        promoTimestamps.clear()
        (json?.get("promoTimestamps") as? JsonObject)?.forEach { (k, v) -> promoTimestamps[k] = v.jsonPrimitive.content.toLong() }
        promoCounters.clear()
        (json?.get("promoCounters") as? JsonObject)?.forEach { (k, v) -> promoCounters[k] = v.jsonPrimitive.content.toInt() }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "waterEnabled", waterEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "screensaverDisabled", screensaverDisabled, false)
        JsonHelper.putBooleanIfChanged(parent, "accelerometerEnabled", accelerometerEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "landscapeSelected", landscapeSelected, false)
        JsonHelper.putBooleanIfChanged(parent, "categorySeen", categorySeen, false)
        if (nativeLandscapeHistory.ids.isNotEmpty()) {
            parent["nativeLandscapeHistory"] = JsonArray(nativeLandscapeHistory.ids.map { JsonPrimitive(it) })
        }
        JsonHelper.putLongIfChanged(parent, "swipeReminderTimestamp", swipeReminderTimestamp, 0L)
        JsonHelper.putBooleanIfChanged(parent, "hudGuideShown", hudGuideShown, false)
        JsonHelper.putBooleanIfChanged(parent, "inspectorGuideShown", inspectorGuideShown, false)
        JsonHelper.putLongIfChanged(parent, "saleTimestamp", saleTimestamp, 0L)
        if (promoTimestamps.isNotEmpty()) parent["promoTimestamps"] = JsonObject(promoTimestamps.mapValues { JsonPrimitive(it.value) })
        if (promoCounters.isNotEmpty()) parent["promoCounters"] = JsonObject(promoCounters.mapValues { JsonPrimitive(it.value) })
    }

    /** The user has opened the highlighted showcase category (id 13). */
    fun isCategorySeen(): Boolean = categorySeen

    fun setCategorySeen(value: Boolean) {
        invalidateOnChange(categorySeen, value)
        categorySeen = value
    }
}
