package start

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import scene.actors.LabelText
import tutorial.SwipeTutorialGuide
import yo.activity.MainActivity

/** A first start from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class FirstGuideTest {
    /** The window's first guide on a first start with a position is the time-swipe tutorial, shown after 5 s without a touch. */
    @Test
    fun firstStartShowsTheTimeSwipeTutorial() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        assertTrue(win.guideController.getCurrentGuide() is SwipeTutorialGuide)

        val hint = "Swipe the screen to see weather changes over time"
        device.run(10) { Device.find(win.glView.stage2) { it is LabelText && it.text == hint } != null }
        assertTrue(Device.find(win.glView.stage2) { it is LabelText && it.text == hint } != null)
    }
}
