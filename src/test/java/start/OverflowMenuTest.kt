/*
 * Opens the overflow menu of the main window once per item and checks where each item leads.
 * Started activities are read back from the main activity's record, dialogs come from the latest
 * dialog, and Help is checked through the window's current guide. Items are reached by their label
 * through clickMenuItem, or by view id inside the latest popup window. The debug logger flag is
 * set first, before the device and the activity are built, since the Debug item is only checked
 * with that switch on.
 */
package start

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import app.host.RadarViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.core.MpLogger
import rs.lib.mp.ui.MenuItem
import tutorial.SwipeTutorialGuide
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.activity.MainActivity
import yo.host.ui.options.AdvancedActivity

/** The overflow menu, from the header's menu button of the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class OverflowMenuTest {
    /**
     * The menu button opens the overflow menu. Settings opens the settings screen, the alarm button the
     * alarm list, the surprise button the surprise menu, Full Version the subscription picker, Help the guide; with the
     * code's debug switch on, Debug opens the debug menu, whose server item offers the servers.
     */
    @Test
    fun menuItemsOpenTheirScreens() {
        MpLogger.rd = true
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        // Reopens the menu before each click and looks the button up by id in the latest popup's
        // content view, which is how the alarm and surprise buttons are reached; it then runs two
        // steps so that the result can appear.
        fun click(id: Int) {
            device.openMenu(activity, win)
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            device.run(2)
        }

        device.openMenu(activity, win)
        device.clickMenuItem("Settings")
        device.run(2)
        assertEquals(AdvancedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        click(R.id.alarm)
        assertEquals(AlarmListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        click(R.id.surprise)
        // The surprise menu is a dialog whose list must not be empty; it is dismissed before the
        // menu is opened again.
        val surprise = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(surprise.isShowing && surprise.listView.adapter.count > 0)
        surprise.dismiss()

        device.openMenu(activity, win)
        device.clickMenuItem("Full Version")
        assertEquals("yo.activity.subscription.SubscriptionActivity", shadowOf(activity).nextStartedActivity.component?.className)
        device.openMenu(activity, win)
        device.clickMenuItem("Help")
        device.run(2)
        // Help restarts the time-swipe tutorial rather than starting an activity, so the check is
        // made on the window's guide.
        assertTrue(win.guideController.getCurrentGuide() is SwipeTutorialGuide)

        device.openMenu(activity, win)
        device.clickMenuItem("Debug")
        device.run(2)
        val debug = ShadowDialog.getLatestDialog()
        val list = Device.findView(debug.window!!.decorView) { it is ListView } as ListView
        // The server item is found by its MenuItem id rather than by position, and it is clicked
        // through the list so that the list's item-click listener runs.
        val server = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).id == RadarViewModel.serverDialogId }
        list.performItemClick(list.adapter.getView(server, null, list), server, 0)
        device.run(2)
        val servers = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // Only index 1 of the offered servers is checked, and it must be server.example.
        assertEquals("server.example", servers.getItem(1))
    }
}
