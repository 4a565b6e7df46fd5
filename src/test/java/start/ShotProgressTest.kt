package start

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.core.file.AuthState
import yo.activity.MainActivity
import java.io.File

/**
 * The shot tool's capture (app/locale/ShotController) shows a progress dialog while it writes the
 * screenshot. Nothing in this build opens the tool's own menu (see README), so the capture is started
 * as its menu's shots process does, by the tool's startCaptureFile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class ShotProgressTest {
    /** The dialog says so while the file is written and closes once it is. */
    @Test
    fun progressShowsWhileTheShotIsWritten() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        app.locale.ShotController(win).startCaptureFile("store_shots/en/p1.png")
        device.run(1)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Device.findView(dialog.window!!.decorView) { (it as? TextView)?.text == "Taking screenshot" } != null)
        device.run(20) { !dialog.isShowing }
        assertFalse(dialog.isShowing)
        assertTrue(File(AuthState.getRootPath(), "store_shots/en/p1.png").length() > 0)
    }
}
