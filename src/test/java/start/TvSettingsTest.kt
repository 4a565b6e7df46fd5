/*
 * Drives the TV settings activity, opened by an explicit component intent, through two clicks:
 * "Water" moves the guided flow to the water step, and "Off" on that step turns the water option
 * off. The local helpers share one flow: `item` finds a `TextView` by its exact text anywhere
 * under the window's decor view, and `click` waits for that text, clicks its grandparent view,
 * then lets the device run a few more steps. Results are read from the current guided step
 * fragment and from `AppOptions`.
 */
package start

import android.content.ComponentName
import android.content.Intent
import androidx.leanback.app.GuidedStepSupportFragment
import app.tvsettings.TvSettingsActivity
import app.tvsettings.WaterStepFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.core.options.AppOptions

/** The TV settings' steps, from the first step to a setting's step and its choice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class TvSettingsTest {
    @Test
    fun stepsAdvanceAndTheChoiceIsKept() {
        val context = RuntimeEnvironment.getApplication()
        val device = Device(context, null)
        val intent = Intent().setComponent(ComponentName(context, TvSettingsActivity::class.java))
        val activity = Robolectric.buildActivity(TvSettingsActivity::class.java, intent).setup().get()
        fun step() = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)
        fun item(title: String) = Device.findView(activity.window.decorView) { (it as? android.widget.TextView)?.text?.toString() == title }
        fun click(title: String) {
            // The row may not exist yet, so the wait ends once the title is found; the click goes
            // to the text's grandparent, not to the `TextView` itself.
            device.run(20) { item(title) != null }
            (item(title)!!.parent.parent as android.view.View).performClick()
            // These extra steps let the click take effect before the caller reads `step()` or
            // `AppOptions`.
            device.run(3)
        }
        click("Water")
        assertTrue(step() is WaterStepFragment)
        assertTrue(AppOptions.isWaterEnabled())
        click("Off")
        assertFalse(AppOptions.isWaterEnabled())
    }
}
