package start

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import scene.actors.LabelText
import tutorial.InstanceGuide
import yo.activity.MainActivity

/** The inspector guide of a later start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class InspectorGuideTest {
    /** A start past the time-swipe tutorial asks to tap the temperature; the tap ends the guide and shows the inspector, so the window that a rotation makes anew asks no more. */
    @Test
    fun temperatureTapEndsTheInspectorGuide() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        device.afterTimeSwipeTutorial()

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val win = device.mainWindow(controller.get())
        assertTrue(win.guideController.getCurrentGuide() is InstanceGuide)
        val hint = "Tap the temperature to reveal weather information"
        device.run(10) { Device.find(win.glView.stage2) { it is LabelText && it.text == hint } != null }
        assertTrue(Device.find(win.glView.stage2) { it is LabelText && it.text == hint } != null)

        device.tap(controller.get(), win.glView.screen.inspectorFolderController.getMiniView())
        assertFalse(win.guideController.getCurrentGuide() is InstanceGuide)

        controller.recreate()
        val second = device.mainWindow(controller.get())
        device.run(3)
        assertFalse(second.guideController.getCurrentGuide() is InstanceGuide)
    }
}
