package start

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import app.billing2.Purchase2
import app.startup.AndroidWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

/** The main window's ads for a free licence, with the ad SDKs' stand-ins that fill nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class AdsTest {
    private fun adRequests() = ShadowLog.getLogs().count { it.msg.startsWith("loading ad...") }

    /**
     * After the consent task the banner is requested; with no fill its stub offers to remove ads.
     * The window's popup (interstitial) request falls back to the full version's offer; back opens
     * the exit ad, which offers to remove ads. Once a purchase (set by the test on the store's
     * service) makes the licence unlimited, the banner goes and no ad is requested any more.
     */
    @Test
    fun freeLicenceGetsTheAdFallbacksAndAPurchaseEndsTheAds() {
        AppPrefs.setActivitySessionCount(20)
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(main) as AndroidWindow
        device.run(5) { adRequests() > 0 }
        assertTrue(adRequests() > 0)
        assertTrue(main.findViewById<View>(R.id.ads_stub).isShown)

        win.nativeUi.showInterstitial()
        device.run(3) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Get Full Version", offer.getButton(AlertDialog.BUTTON_POSITIVE).text)
        offer.dismiss()
        device.run(1)

        main.onBackPressed()
        device.run(2)
        val exit = ShadowDialog.getLatestDialog()
        assertTrue(exit !== offer && exit.isShowing && exit.findViewById<View>(R.id.remove_ads).isShown)
        exit.dismiss()
        device.run(1)

        val purchase = Purchase2("""{"orderId":"test-1","productId":"unlimited_yearly","purchaseState":0}""", "")
        YoModel.billingController.service.setPurchases(arrayListOf(purchase))
        device.run(1)
        assertFalse(YoModel.licenseManager.isFree)
        val requests = adRequests()
        device.run(5)
        assertEquals(requests, adRequests())
        assertFalse(main.findViewById<View>(R.id.ads_container).isShown)
    }
}
