package start

import android.content.Intent
import app.startup.AndroidWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess

/** The rotation and refresh rules of the main window's banner (BannerController). */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class BannerRulesTest {
    private fun requests() = ShadowLog.getLogs().filter { it.msg.startsWith("loading ad...") }.map { it.msg.substringAfter("provider=") }

    /**
     * While the window is paused (a native window open) the banner requests nothing, and an
     * orientation change only marks the reload. On resume it reloads: the providers are asked in
     * turn, each one that fills nothing passing to the next; after the last, the round starts again
     * at the first, through the repeater.
     */
    @Test
    fun aPausedBannerWaitsAndProvidersAreAskedInTurn() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(main) as AndroidWindow
        device.run(5) { requests().isNotEmpty() }
        val banner = win.getBannerController()!!.bannerController

        win.beforeNativeWindowOpen()
        banner.adProviderQueue = arrayOf(YoAdvertisingAccess.advertising!!, YoModel.ad.myTargetAdvertising!!)
        banner.isPortraitOrientation = false
        val before = requests().size
        device.run(3)
        assertEquals(before, requests().size)

        win.afterNativeWindowClosed()
        device.run(10) { requests().size >= before + 3 }
        assertEquals(listOf("admob", "myTarget", "admob"), requests().drop(before).take(3))
    }
}
