package start

import android.content.Intent
import org.json.JSONObject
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
import java.io.File

/** J3, the inspector guide of a later start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class InspectorGuideTest {
    /** J3: a start past the time-swipe tutorial asks to tap the temperature; the tap ends the guide and shows the inspector, so the window that a rotation makes anew asks no more. */
    @Test
    fun temperatureTapEndsTheInspectorGuide() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val options = File(rs.core.file.AuthState.getRootPath(), "options.json")
        val json = JSONObject(options.readText())
        // The time-swipe tutorial is done and its reminder is not due (it comes at counts 0, 1, 2, 4, 8, ...; this start counts 5, the next 6).
        json.put("guide", JSONObject().put("timeSwipeTutorialComplete", true).put("timeSwipeReminderCount", 5))
        options.writeText(json.toString())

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
