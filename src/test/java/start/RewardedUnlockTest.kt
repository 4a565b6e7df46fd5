/*
 * Starts the main screen so the ad consent runs, waits until ads may be requested, then opens the
 * card of a server photo landscape and presses its offer button. With no rewarded video to show,
 * the test expects a toast and the landscape's info to stay out of trial mode, while the license
 * is still the free one.
 */
package start

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/** The ads' rewarded unlock: after the consent, a locked server landscape's card offers a video; with no video to show, it stays locked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w360dp-h1200dp")
class RewardedUnlockTest {
    @Test
    fun noVideoLeavesTheLandscapeLocked() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        // The main window runs the ad consent first, as on a device.
        device.mainWindow(Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get())
        // The card is opened only after canRequestAds turns true, since the video offer follows
        // the consent.
        device.run(30) { YoModel.ad.canRequestAds }
        // "712" is the landscape server's short id; it is turned into the full id that both the
        // card's "item" extra and the info collection take.
        val id = LandscapeServer.resolvePhotoLandscapeId("712")
        // The info is fetched before the card opens so the same object can be checked for trial
        // mode after the press.
        val info = LandscapeInfoCollection.getOrCreate(id)
        val intent = Intent().putExtra("item", id)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val button = { card.window.decorView.findViewById<View>(R.id.login_panel_button) }
        device.run(30) { button()?.isShown == true }
        assertTrue(YoModel.licenseManager.isFree)
        button().performClick()
        device.run(30) { ShadowToast.getLatestToast() != null }
        assertEquals("No video is available now. Try later.", ShadowToast.getTextOfLatestToast())
        assertFalse(info.isTrialMode)
    }
}
