package start

import android.content.Intent
import android.view.MotionEvent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.RsMotionEvent
import yo.activity.MainActivity

/** A tap on a village character reaches the window. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class CharacterTapTest {
    /** The dog, tapped (a press and a release, as the stage's interaction manager hands them on), tells the window. */
    @Test
    fun aTapOnTheDogReachesTheWindow() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity, 60)
        val dog = (win.glView.landscape as village.VillageLandscape).arena2.dog
        device.run(60) { dog.isLoaded && dog.isVisible }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dog.motion(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0)))
        device.run(1)
        assertTrue(ShadowLog.getLogs().any { it.msg == "AppWindow.handleActorTap(), name=dog" })
    }
}
