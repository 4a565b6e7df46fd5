package start

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity

/** The HUD's warning button shows the place's weather alerts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WeatherAlertsTest {
    /** London's alert from the weather server reaches the warning button, whose tap lists it with its text. */
    @Test
    fun warningButtonShowsTheAlert() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val stage = device.mainWindow(activity).glView.stage2
        val button = Device.find(stage) { it is app.screen2.WarningButton && it.isVisible } as app.screen2.WarningButton
        device.tap(activity, button)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val alert = dialog.listView.adapter.getItem(0).toString()
        assertTrue(alert, alert.startsWith("Wind\nGusts up to 11 m/s\n"))
    }
}
