/*
 * Holds the overflow menu's item list. Callers set the flags through the setters, then call
 * update(), which clears the items and refills them in a fixed order with translated labels.
 */
package app.host

import androidx.lifecycle.ViewModel
import i18n.Localizer
import rs.core.MpLogger
import yo.lib.mp.model.YoModel

/**
 * The overflow menu's items: update() builds them from the state the menu controller set
 * (radar, store shots mode, location, ...). Items of type 1 are inert.
 */
class MenuViewModel : ViewModel() {
    class Item(val id: String, val label: String?, val type: Int = 0)

    val items = ArrayList<Item>()
    val surpriseMenuData = SurpriseMenuData()

    private var isFeatureLandscape = false
    private var isStoreShotsMode = false
    private var isRadarAvailable = false
    private var location: String? = null
    private var orientation = 0

    fun setFeatureLandscape(value: Boolean) {
        isFeatureLandscape = value
    }

    fun setStoreShotsMode(value: Boolean) {
        isStoreShotsMode = value
    }

    fun setRadarAvailable(value: Boolean) {
        isRadarAvailable = value
    }

    fun setLocation(value: String?) {
        location = value
    }

    fun setOrientation(value: Int) {
        orientation = value
    }

    /**
     * Rebuilds from an empty list, so repeated calls never duplicate entries, and the setters
     * change nothing shown until update() runs again.
     */
    fun update() {
        items.clear()
        if (isRadarAvailable) add("radar", "Radar")
        add("landscape", "Landscapes")
        add("location_search", "Locations")
        add("report_weather", "Report weather")
        add("share", "Share")
        add("settings", "Settings")
        add("wallpaper", "Wallpaper")
        // Full Version is offered only while the license is not unlimited.
        if (!YoModel.licenseManager.isUnlimited) add("buy_unlimited", "Full Version")
        add("rate", "Rate")
        add("help", "Help")
        if (isStoreShotsMode) add("store_shots", "Store shots")
        // The Debug entry appears only while MpLogger.rd is true.
        if (MpLogger.rd) add("debug", "Debug")
    }

    /**
     * Only the label goes through Localizer.translate; the id stays as given and the type keeps
     * its default 0.
     */
    private fun add(id: String, label: String) {
        items.add(Item(id, Localizer.translate(label)))
    }
}
