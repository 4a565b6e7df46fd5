/*
 * Places the device at a London position, opens the valley in the main window and waits for a flag
 * sprite on the stage. The country is checked through the flag images saved under the app's files
 * directory, not through the sprite.
 */
package start

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sprite.FlagSprite
import yo.activity.MainActivity
import java.io.File

/** The valley's location flag shows the shown place's country, fetched from the appdata server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class LocationFlagTest {
    @Test
    fun valleyShowsTheFlagOfTheShownCountry() {
        val app = RuntimeEnvironment.getApplication()
        val device = Device(app, 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        win.selectLandscape("com.yowindow.valley", false)
        // The wait may end without a flag, so the next lines test for null explicitly.
        device.run(30) { Device.find(win.glView.stage2) { it is FlagSprite } != null }

        val flag = Device.find(win.glView.stage2) { it is FlagSprite } as FlagSprite?
        assertTrue("the valley shows a flag", flag != null)
        // The gb image must exist and the us image must not, so the check fails both when no flag
        // was fetched and when another country's flag was.
        assertTrue("the flag is London's country's", File(app.filesDir, "appdata/flag/256/gb.png").exists())
        assertTrue("no other country's flag was fetched", !File(app.filesDir, "appdata/flag/256/us.png").exists())
    }
}
