/*
 * On a tablet-sized landscape configuration, taps the HUD's actions button and then the panel's
 * visible "comments" control. It checks the intent that starts the landscape card. That intent
 * must name the village under "item" and ask to scroll to comments, and the card built from it
 * shows its comments section.
 */
package start

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The tablet's comments button (the landscape actions panel's, opened by the HUD's actions button) opens the
 * shown landscape's card at its comments.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w1280dp-h800dp-land")
class CommentsButtonTest {
    /** The village's card opens for the home, scrolled to its comments, and shows them. */
    @Test
    fun commentsOpenTheShownLandscapesCard() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val stage = device.mainWindow(activity).glView.stage2
        // Only visible controls are matched, so hidden copies of the button elsewhere on the stage
        // are skipped.
        device.tap(activity, Device.find(stage) { it is app.screen2.LandscapeActionsButton && it.isVisible } as app.hud.Control)
        // The comments control exists only after the panel has opened, so this tap depends on the
        // one above.
        device.tap(activity, Device.find(stage) { it.name == "comments" && it.isVisible } as app.hud.Control)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeCardActivity::class.java.name, intent.component?.className)
        // The card is asked for the landscape the window shows, which here is the village.
        assertEquals("com.yowindow.village", intent.getStringExtra("item"))
        assertTrue(intent.getBooleanExtra("scrollToComments", false))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        // A short run gives the card time to build its comments section before the check.
        device.run(5)
        assertTrue(Device.findView(card.window.decorView) { it is TextView && it.text == "Comments" } != null)
    }
}
