/*
 * Launches MainActivity under a 1280dp by 800dp landscape configuration and checks the HUD it
 * builds on the GL stage. Device.find searches the display tree from the stage for the tablet
 * screen controller. Within that controller it looks for the time bar, a label with the home's
 * name and the moment view, and within the moment view for a label holding only an optionally
 * signed integer.
 */
package start

import android.content.Intent
import app.screen2.AppTabletScreenController2
import app.timebar.TimeBar
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** The main screen on a tablet-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w1280dp-h800dp-land")
class TabletScreenTest {
    /** A tablet-sized screen gets the tablet HUD, with its time bar, the home's name and its temperature. */
    @Test
    fun tabletSizedScreenShowsTheTabletHud() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val stage = device.mainWindow(activity).glView.stage2

        val screen = Device.find(stage) { it is AppTabletScreenController2 } as AppTabletScreenController2
        assertNotNull(Device.find(screen) { it is TimeBar })
        assertNotNull(Device.find(screen) { (it as? font.AndroidLabelText)?.text == "City of London" })
        val moment = Device.find(screen) { it is timeline.MomentView }!!
        // The regex accepts text such as "12", "+5" or "-3", but not "12°" or an empty label.
        assertNotNull(Device.find(moment) { (it as? font.AndroidLabelText)?.text?.matches(Regex("[+-]?\\d+")) == true })
    }
}
