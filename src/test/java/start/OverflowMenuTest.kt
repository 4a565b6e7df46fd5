package start

import android.content.Intent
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
import yo.host.ui.options.AdvancedActivity

/** J4, from the header's menu button of the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class OverflowMenuTest {
    /** J4: the menu button opens the overflow menu; its Settings item opens the settings screen. */
    @Test
    fun menuOpensAndSettingsOpensItsScreen() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)

        val items = device.openMenu(activity, win)
        assertTrue(items.containsAll(listOf("Settings", "Share", "Rate")))
        device.clickMenuItem("Settings")
        device.run(2)
        assertEquals(AdvancedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
