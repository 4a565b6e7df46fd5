/*
 * Builds the debug menu's fixed list of entries. prepareItems() clears the items and appends them
 * in a set order, the three server entries first. Those three take their ids from the companion
 * constants, and the rest use string literals.
 */
package app.host

import androidx.lifecycle.ViewModel
import rs.lib.mp.ui.MenuItem

/**
 * The debug menu's model (DebugMenuDialog): its items, with the server settings first
 * (yoserver, map server, server choice).
 */
class RadarViewModel : ViewModel() {
    val items = ArrayList<MenuItem>()

    /**
     * Clearing first means repeated calls yield one copy of each entry; the list stays empty until
     * the first call.
     */
    fun prepareItems() {
        items.clear()
        items.add(MenuItem("yoserver URL", yoServerId))
        items.add(MenuItem("Map server URL", mapServerId))
        items.add(MenuItem("Server", serverDialogId))
        items.add(MenuItem("Time swipe tutorial", "timeSwipeTutorial"))
        items.add(MenuItem("Test guide", "test2"))
        items.add(MenuItem("Rain notification", "rainNotification"))
        items.add(MenuItem("Temperature leap notification", "temperatureLeapNotification"))
        items.add(MenuItem("New landscapes guide", "newLandscapesGuide"))
        items.add(MenuItem("Discard Unlimited", "discardUnlimited"))
        items.add(MenuItem("Clean landscape cache", "cleanLandscapeCache"))
        items.add(MenuItem("Check showcase updates", "checkShowcaseUpdates"))
        items.add(MenuItem("GC", "gc"))
        items.add(MenuItem("Dump sprite tree", "dumpSpriteTree"))
        items.add(MenuItem("Dump options", "dumpOptions"))
        items.add(MenuItem("Dump memory", "dumpMemory"))
        items.add(MenuItem("Dump device info", "dumpDeviceInfo"))
        items.add(MenuItem("Test crash", "testCrash"))
        items.add(MenuItem("Ad inspector", "openAdInspector"))
    }

    /**
     * Ids of the three server entries, the only ones kept as constants.
     */
    companion object {
        const val yoServerId = "yoServer"
        const val mapServerId = "mapServer"
        const val serverDialogId = "serverDialog"
    }
}
