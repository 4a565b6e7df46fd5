package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import yo.core.options.OptionsGroup

/**
 * Debug settings kept in the options (written into the same "debug" object as DebugOptions2):
 * monitors and panels shown, the radar map server, splash ads. Landscape locks are never lifted.
 */
object DebugOptions : OptionsGroup("debug") {
    private var isNanoMonitorVisible = false
    private var isPanelVisible = false

    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The radar map server's base URL ("mapServerUrl"), in place of the one the server name or remote config gives. */
    var mapServerUrl: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isVisibilityVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isSplashAdsDisabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Hours of forecast the landscape info view fills the screen with at least; 0 for its own choice. */
    var minHoursToFillScreen: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Locked landscapes stay locked: the purchase checks are not lifted by a debug setting. */
    val isLandscapesLockingDisabled: Boolean
        get() = false

    fun isNanoMonitorVisible(): Boolean = isNanoMonitorVisible

    fun isPanelVisible(): Boolean = isPanelVisible

    override fun doReadJson(json: JsonObject?) {
        isNanoMonitorVisible = JsonHelper.getBoolean(json, "nanoMonitorVisible", false)
        isPanelVisible = JsonHelper.getBoolean(json, "panelVisible", false)
        mapServerName = JsonHelper.getString(json, "mapServerName")
        mapServerUrl = JsonHelper.getString(json, "mapServerUrl")
        isVisibilityVisible = JsonHelper.getBoolean(json, "visibilityVisible", false)
        isSplashAdsDisabled = JsonHelper.getBoolean(json, "splashAdsDisabled", false)
        minHoursToFillScreen = JsonHelper.getIntOrDefault(json, "minHoursToFillScreen", 0)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "nanoMonitorVisible", isNanoMonitorVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "panelVisible", isPanelVisible, false)
        JsonHelper.putString(parent, "mapServerName", mapServerName)
        JsonHelper.putString(parent, "mapServerUrl", mapServerUrl)
        JsonHelper.putBooleanIfChanged(parent, "visibilityVisible", isVisibilityVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "splashAdsDisabled", isSplashAdsDisabled, false)
        JsonHelper.putIntIfChanged(parent, "minHoursToFillScreen", minHoursToFillScreen, 0)
    }
}
