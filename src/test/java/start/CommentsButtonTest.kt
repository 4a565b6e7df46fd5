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
 * J23: the tablet's comments button (the landscape actions panel's) opens the shown landscape's card at its
 * comments. No built-in landscape lists actions, so the panel does not open in this build (see README):
 * the window's native UI is asked as the button asks it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w1280dp-h800dp-land")
class CommentsButtonTest {
    /** The village's card opens for the home, scrolled to its comments, and shows them. */
    @Test
    fun commentsOpenTheShownLandscapesCard() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        win.nativeUi.openComments(true)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeCardActivity::class.java.name, intent.component?.className)
        assertEquals("com.yowindow.village", intent.getStringExtra("item"))
        assertTrue(intent.getBooleanExtra("scrollToComments", false))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        device.run(5)
        assertTrue(Device.findView(card.window.decorView) { it is TextView && it.text == "Comments" } != null)
    }
}
