package start

import android.content.Intent
import app.timebar.TimeBar
import geometry.Point2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** The main screen's time bar, run from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class TimeSwipeTest {
    /** A swipe to the right along the time bar moves the shown moment later; it is no longer live. */
    @Test
    fun swipeAlongTheTimeBarMovesTheShownMoment() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val moment = win.modelHolder.mainMomentModel.moment
        val bar = Device.find(win.glView.stage2) { it is TimeBar } as TimeBar
        assertTrue(moment.isLive())
        val before = moment.currentTime()

        device.touch(activity, bar.localToGlobal(Point2(bar.width * 0.5f, bar.height / 2)), bar.localToGlobal(Point2(bar.width * 0.9f, bar.height / 2)))

        assertFalse(moment.isLive())
        assertTrue(moment.currentTime() > before + 30 * 60 * 1000L)
    }
}
