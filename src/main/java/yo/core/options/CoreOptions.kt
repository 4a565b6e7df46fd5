package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Display choices kept in the options: landscape parallax, by touch and by the device's motion. */
object CoreOptions : OptionsGroup("core") {
    val parallax = Switch(true)

    val magicParallax = Switch(false)

    class Switch(default: Boolean) {
        var isEnabled = default
            set(value) {
                if (field == value) return
                field = value
                CoreOptions.invalidate()
            }
    }

    /** Back to the default values, as when no options were saved. */
    fun resetToDefaults() = readJson(null)

    override fun doReadJson(json: JsonObject?) {
        parallax.isEnabled = JsonHelper.getBoolean(json, "parallax", true)
        magicParallax.isEnabled = JsonHelper.getBoolean(json, "magicParallax", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "parallax", parallax.isEnabled)
        JsonHelper.putBoolean(parent, "magicParallax", magicParallax.isEnabled)
    }

    /** Hides the HUD; nothing in the app sets it, so the HUD shows. */
    fun hideHud(): Boolean = false

    /** Hides the copyright bar; nothing in the app sets it, so the bar shows. */
    fun hideCopyright(): Boolean = false

    private val eventBadgeSwitch = Switch(true)

    /** The event badges on the main screen. */
    fun eventBadge(): Switch = eventBadgeSwitch
}
