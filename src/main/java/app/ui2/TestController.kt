/*
 * Drives the main window, which it reads from the fragment's win on every access. It posts two
 * actions to the GL thread only when MpLogger.rd is true, and it starts guides. It also opens
 * landscape cards, comment links and the landscape organizer with a scroll request.
 */
package app.ui2

import platform.Platform
import rs.core.MpLogger
import rs.core.p
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.GuideBuilder
import java.util.HashMap

class TestController(private val fragment: MainFragment) {
    private var seed: Int = 0
    /**
     * A getter, not a stored value, so a replaced fragment.win is picked up.
     */
    private val host get() = fragment.win

    init {
        seed = 3143256
    }

    fun runEmptyTest() {

    }

    fun runTests() {
        if (MpLogger.rd) {
            // Both actions are only queued, and the call below runs without waiting for them.
            host.glThreadController.post {
                emptyAction1()
            }
            host.glThreadController.post {
                emptyAction2()
            }
        }
        p("TestController", "test: finished!")
    }

    private fun emptyAction1() {

    }

    private fun emptyAction2() {

    }

    fun checkDebugFlag() {
        if (MpLogger.rd) {
        }
    }

    fun openGuideWithDefaults() {
        val skyController = host.guideController
        // This cast throws if the guide controller is not an AndroidGuideController.
        val scene = skyController as AndroidGuideController
        // The builder is configured as cancelable, once-only and dismissible before it is shown.
        val builder = GuideBuilder(scene)
        builder.cancelable = true
        builder.setOnceOnly(true)
        builder.setDismissible(true)
        scene.showGuide(builder)
    }

    fun openOceanApp() {
        fragment.landscapeCardController.openLandscapeCard("com.yowindow.ocean", null)
    }

    fun openCommentsLink() {
        val url = "http://landscape.${Platform.domain}/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openFromUrl(url)
    }

    fun openLandscapeScroll() {
        val url = "http://landscape.${Platform.domain}/l/2866"
        // Extras ask the organizer to scroll to this landscape and centre it.
        val params = HashMap<String, Any>()
        params["extra_scroll_to_landscape"] = url
        params["extra_scroll_to_middle"] = true
        // The fragment is notified before the organizer window is opened.
        fragment.onBeforeNativeWindowOpen()
        host.openLandscapeOrganizer(url, params)
    }

    /** Starts the guide that shows where the landscapes are. */
    fun showLandscapesGuide() {
        val guideController = host.guideController
        guideController.startGuide(tutorial.LandscapesDiscoveryGuide(guideController))
    }
}
