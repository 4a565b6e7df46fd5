/*
 * Holds the UI options tree: UiOptions owns Hud, which owns Inspector, LocationSearchController
 * and LandscapeOrganizer, each added through addChild in an init block. Each group loads its own
 * fields in doReadJson and stores them in doWriteJson, and each property change calls
 * invalidate(). Most values live in the options JSON, but the HUD visibility flag is read from and
 * written to Platform.prefs under "ui.hud.visible". The inspector's default depends on the device:
 * it starts visible on tablets, on desktops and on screens whose width over height exceeds 1.5.
 */
package yo.lib.mp.model.options

import device.Device
import time.Clock
import rs.core.json.JsonHelper
import time.units.DelegateFactory
import yo.core.options.OptionsGroup
import platform.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object UiOptions: OptionsGroup("ui") {

    object Hud : OptionsGroup("hud") {

        object Inspector : OptionsGroup("inspector") {
            /**
             * Returns false when screen info is unavailable, so the ratio is never taken from
             * unknown sizes; a 1080 wide, 2400 high screen gives a ratio under 1.5 and counts as
             * false.
             */
            private fun isTallPhone(): Boolean {
                if (!Device.isScreenInfoAvailable()) {
                    return false
                }

                return Device.screenWidth() / Device.screenHeight() > 1.5f
            }

            private fun isVisibleByDefault(): Boolean {
                if (isTallPhone()) {
                    return true
                }
                return Device.isTablet() || Device.isDesktop()
            }

            /**
             * The default is computed once, when Inspector is first initialized; doReadJson
             * computes it again whenever the JSON has no "visible" key.
             */
            var isVisible: Boolean by DelegateFactory.observable(isVisibleByDefault()) { invalidate() }
            var isPageChanged: Boolean by DelegateFactory.observable(false) { invalidate() }
            override fun doReadJson(json: JsonObject?) {
                isVisible = JsonHelper.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonHelper.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelper.putBoolean(parent, "visible", isVisible)
                JsonHelper.putBooleanIfChanged(parent, "pageChanged", isPageChanged, false)
            }
        }

        object LandscapeOrganizer : OptionsGroup("landscapeOrganizer") {
            /**
             * Last geo-location city id of the LandscapeOrganizer.
             */
            var lastGeoLocationCityId: String? by DelegateFactory.observable(null) { invalidate() }

            /**
             * The property name and the JSON key differ: the id is read from and written to
             * "lastGeoLocationId".
             */
            override fun doReadJson(json: JsonObject?) {
                lastGeoLocationCityId = JsonHelper.getString(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelper.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }

        object LocationSearchController : OptionsGroup("locationSearchController") {
            /**
             * Serves as the initial value and as the default on both read and write, so the two
             * sides use the same baseline.
             */
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible: Boolean by DelegateFactory.observable(KEYBOARD_VISIBLE) { invalidate() }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonHelper.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelper.putBooleanIfChanged(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        const val VISIBLE = true

        @JvmField
        val inspector = Inspector

        @JvmField
        val locationSearchController = LocationSearchController

        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        init {
            addChild(Inspector)
            addChild(LocationSearchController)
            addChild(LandscapeOrganizer)
        }

        /**
         * Writes nothing for the HUD itself because its visibility is kept in Platform.prefs
         * rather than in this JSON.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        }

        /**
         * Kept in the settings store, not in the options JSON.
         */
        var isVisible: Boolean
            get() = Platform.prefs.getBoolean("ui.hud.visible", VISIBLE)
            set(value) {
                // apply() queues the prefs write, and invalidate() then marks the group changed,
                // as the delegated properties do.
                Platform.prefs.edit().putBoolean("ui.hud.visible", value).apply()
                invalidate()
            }


        override fun doReadJson(json: JsonObject?) {
            // Only a JSON that carries "visible" overrides the prefs value; without the key the
            // stored preference is left as it is, and with it the value goes through the setter
            // and is saved to prefs.
            if (JsonHelper.containsKey(json, "visible")) {
                isVisible = JsonHelper.getBoolean(json, "visible", VISIBLE)
            }
        }
    }

    @JvmField
    val hud = Hud

    init {
        addChild(hud)
    }


    var toShowCopyrightBar: Boolean by DelegateFactory.observable(false) { invalidate() }

    var lastGeoLandscapeBindingRequestTimestamp: Long by DelegateFactory.observable(0L) { invalidate() }

    override fun doReadJson(json: JsonObject?) {
        // a missing key reads as true
        toShowCopyrightBar  = JsonHelper.getBoolean(json, "toShowCopyrightBar", true)
        // The timestamp is kept as a string in JSON: Clock.format on write and Clock.parse on read
        // turn it to and from the Long field, which starts at 0.
        lastGeoLandscapeBindingRequestTimestamp = Clock.parse(JsonHelper.getString(json, "lastGeoLandscapeBindingRequestTimestamp"))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "toShowCopyrightBar", toShowCopyrightBar, true)
        JsonHelper.putString(parent, "lastGeoLandscapeBindingRequestTimestamp", Clock.format(lastGeoLandscapeBindingRequestTimestamp))
    }

}
