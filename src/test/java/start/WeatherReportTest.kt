/*
 * Sends a weather report through the main menu and checks what the weather server received. The
 * local `report` helper opens the menu, opens "Report weather", optionally picks a list row, and
 * presses the positive button. It then waits for a toast and returns its text. A report with a
 * picked row is stored; one with no pick gets "Error" and adds nothing. A weather report guide's
 * tooltip is then shown and dismissed.
 */
package start

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.weather.WeatherServer
import yo.activity.MainActivity

/** The menu's Report weather sends what the user saw to the user content server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WeatherReportTest {
    @Test
    fun reportIsSentAndAnEmptyOneRefused() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        // A null choice skips the row click, so the dialog is confirmed with nothing selected.
        fun report(choice: Int?): String {
            device.openMenu(activity, win)
            device.clickMenuItem("Report weather")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            choice?.let { dialog.listView.performItemClick(null, it, 0) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            device.run(20) { ShadowToast.getLatestToast() != null }
            // Resetting is needed because the wait above stops on any toast, and a leftover one
            // would end the next call at once.
            return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
        }

        assertEquals("Thank you!", report(2))
        // Row index 2 must map to "rain"; trim drops any double quotes in the stored value's text
        // form.
        assertEquals("rain", WeatherServer.reports.last()["precipitation"].toString().trim('"'))
        assertEquals("2643741", WeatherServer.reports.last()["locationId"].toString().trim('"'))
        assertEquals("Error", report(null))
        // The refused report must leave the first one as the only entry.
        assertEquals(1, WeatherServer.reports.size)

        // The button's guide points a tooltip at it after 5 s without a touch; dismissed, it takes the tooltip away.
        val guide = tutorial.WeatherReportGuide(win.guideController)
        win.guideController.startGuide(guide)
        device.run(10) { Device.find(win.glView.stage2) { it is rs.lib.mp.ui.Tooltip } != null }
        val tooltip = Device.find(win.glView.stage2) { it is rs.lib.mp.ui.Tooltip } as rs.lib.mp.ui.Tooltip
        guide.dismiss()
        // `dismiss` must dispose the tooltip found above, not merely hide it.
        device.run(5) { tooltip.isDisposed }
        assertEquals(true, tooltip.isDisposed)
    }
}
