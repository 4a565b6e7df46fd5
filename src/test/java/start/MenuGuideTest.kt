package start

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** A sale notification tap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class MenuGuideTest {
    /** For a free user, the sale notification opens the overflow menu, as the header's menu button does. */
    @Test
    fun saleNotificationOpensTheOverflowMenu() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val tap = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "sale")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        device.mainWindow(activity)

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true)
    }
}
