package start

import android.content.Intent
import landscape.effects.ValleyLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import village.VillageLandscape
import yo.activity.MainActivity

/** A landscape chosen that no builder knows, as the landscape organizer chooses one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class UnknownLandscapeTest {
    /** A landscape that no builder knows opens the default landscape once, and the window still opens another. */
    @Test
    fun unknownLandscapeOpensTheDefaultOnce() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val first = win.glView.landscape
        win.selectLandscape("com.yowindow.ocean", false)
        device.run(10) { win.glView.landscape !== first }
        val fallback = win.glView.landscape
        device.run(5)

        assertTrue(fallback !== first && fallback is VillageLandscape)
        assertTrue(win.glView.landscape === fallback)
        win.selectLandscape("com.yowindow.valley", false)
        device.run(30) { win.glView.landscape is ValleyLandscape }
        assertTrue(win.glView.landscape is ValleyLandscape)
    }
}
