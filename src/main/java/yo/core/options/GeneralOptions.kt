package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import java.util.UUID
import yo.lib.mp.model.options.UiOptions

/** General state of the program kept in the options: client id, launches, version, seen hints. */
object GeneralOptions : OptionsGroup("general") {
    private var clientId: String? = null
    private var launchCount = 0
    private var versionCode = 0
    private var customMode: String? = null
    private var isHudSwipeTutorialClosed = false
    private var isHudSwipeDownDone = false

    /** When the user was last notified, ms GMT. */
    var lastNotifyTime: Long = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isLandscapeSelected: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The id of this installation, made on first use and kept. */
    fun clientId(): String {
        val id = clientId
        if (id != null) return id
        val created = UUID.randomUUID().toString()
        clientId = created
        invalidate()
        return created
    }

    fun getLaunchCount(): Int = launchCount

    /** getLaunchCount, as the support report names it. */
    fun launchCount(): Int = launchCount

    fun getVersionCode(): Int = versionCode

    fun setVersionCode(value: Int) {
        invalidateOnChange(versionCode, value)
        versionCode = value
    }

    /** The special mode the program was put in, null in the ordinary one. */
    fun customMode(): String? = customMode

    /** The inspector is shown in the HUD (the inspector tutorial's end): the HUD's inspector option. */
    fun setInspectorEnabled(value: Boolean) {
        UiOptions.Hud.inspector.isVisible = value
    }

    fun setHudSwipeTutorialClosed(value: Boolean) {
        invalidateOnChange(isHudSwipeTutorialClosed, value)
        isHudSwipeTutorialClosed = value
    }

    fun setHudSwipeDownDone(value: Boolean) {
        invalidateOnChange(isHudSwipeDownDone, value)
        isHudSwipeDownDone = value
    }

    /** Purchases are never bypassed: the licence checks stay in force. */
    fun isBillingBypassed(): Boolean = false

    override fun doReadJson(json: JsonObject?) {
        clientId = JsonHelper.getString(json, "clientId")
        launchCount = JsonHelper.getIntOrDefault(json, "launchCount", 0)
        versionCode = JsonHelper.getIntOrDefault(json, "versionCode", 0)
        customMode = JsonHelper.getString(json, "customMode")
        lastNotifyTime = JsonHelper.getLongOrDefault(json, "lastNotifyTime", 0L)
        isLandscapeSelected = JsonHelper.getBoolean(json, "landscapeSelected", false)
        isHudSwipeTutorialClosed = JsonHelper.getBoolean(json, "hudSwipeTutorialClosed", false)
        isHudSwipeDownDone = JsonHelper.getBoolean(json, "hudSwipeDownDone", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "clientId", clientId)
        JsonHelper.putInt(parent, "launchCount", launchCount)
        JsonHelper.putInt(parent, "versionCode", versionCode)
        JsonHelper.putString(parent, "customMode", customMode)
        JsonHelper.putLong(parent, "lastNotifyTime", lastNotifyTime)
        JsonHelper.putBoolean(parent, "landscapeSelected", isLandscapeSelected)
        JsonHelper.putBooleanIfChanged(parent, "hudSwipeTutorialClosed", isHudSwipeTutorialClosed, false)
        JsonHelper.putBooleanIfChanged(parent, "hudSwipeDownDone", isHudSwipeDownDone, false)
    }
}
