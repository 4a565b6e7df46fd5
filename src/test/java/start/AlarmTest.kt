/*
 * Opens the alarm list from the main window's menu popup and waits until the default alarm is
 * shown as "08:00 off". It then rings that alarm through AlarmStore and answers the HUD's alarm
 * prompt. choose() rings, waits two run steps, and taps a prompt button by its child index. Index
 * 0 leaves snoozeUntil set and index 1 clears it. A ring with empty ContentValues leaves the
 * prompt hidden.
 */
package start

import alarmstore.AlarmStore
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.hud.RsButton
import app.screen2.LandscapeHudView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity

/** The alarm list from the menu, and the main screen's panel for a ringing alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class AlarmTest {
    @Test
    fun defaultAlarmIsListedAndARingingAlarmSnoozedAndDismissed() {
        val context = RuntimeEnvironment.getApplication()
        val device = Device(context, 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        device.openMenu(activity, win)
        // openMenu shows the menu as a popup window, so the alarm item is looked up in the
        // application's latest popup rather than in the activity's views.
        shadowOf(context).latestPopupWindow.contentView.findViewById<View>(R.id.alarm).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AlarmListActivity::class.java.name, started.component?.className)
        val list = Robolectric.buildActivity(AlarmListActivity::class.java, started).setup().get()
        // The row is matched by its text anywhere under the decor view; the test waits up to 10
        // run steps for the list to fill.
        device.run(10) { Device.findView(list.window.decorView) { (it as? TextView)?.text == "08:00 off" } != null }
        assertNotNull(Device.findView(list.window.decorView) { (it as? TextView)?.text == "08:00 off" })

        // single() fails if the store holds no alarm or more than one, so the test depends on
        // exactly one default alarm.
        val alarm = AlarmStore.alarms.single()
        val hud = Device.find(win.glView.stage2) { it is LandscapeHudView } as LandscapeHudView
        val panel = hud.alarmPromptController
        // Each call must find the prompt visible after the ring and hidden after the tap. Calling
        // it twice therefore also shows that the prompt can come back after being answered.
        fun choose(index: Int) {
            AlarmStore.ring(alarm)
            device.run(2)
            assertTrue(panel.isVisible())
            // Buttons are taken by their position among the prompt view's children, so reordering
            // them changes which action each call takes.
            device.tap(activity, (panel.view as DisplayObjectContainer).children[index] as RsButton)
            assertFalse(panel.isVisible())
        }
        choose(0)
        assertNotNull(alarm.get("snoozeUntil"))
        choose(1)
        assertNull(alarm.get("snoozeUntil"))

        // An alarm with no values must not bring up the prompt.
        AlarmStore.ring(ContentValues())
        device.run(1)
        assertFalse(panel.isVisible())
    }
}
