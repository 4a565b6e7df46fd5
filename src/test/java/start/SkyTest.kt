/*
 * Starts the main screen at Denpasar's coordinates and runs it, noting whether a lightning body
 * sprite ever appears on the stage, then finds the sky's single clouds part and checks that it has
 * active clouds.
 */
package start

import android.content.Intent
import app.lightning.BodySprite
import landscape.clouds.CloudsPart
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sky.Sky
import yo.activity.MainActivity

/** The sky over a landscape follows the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class SkyTest {
    /** In Denpasar's thunderstorm (the weather server stand-in's), the sky shows the weather's clouds and lightning flashes. */
    @Test
    fun cloudsAndLightningFollowTheWeather() {
        val device = Device(RuntimeEnvironment.getApplication(), -8.65 to 115.22)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val stage = win.glView.stage2
        var flashed = false
        device.run(60) {
            // A flash is brief, so a sprite seen on any pass is remembered; once true the flag
            // stays true and ends the wait.
            flashed = flashed || Device.find(stage) { it is BodySprite } != null
            flashed
        }
        val sky = Device.find(stage) { it is Sky } as Sky
        // single() also fails the test if the sky has no clouds part or more than one.
        val clouds = sky.parts.filterIsInstance<CloudsPart>().single()

        assertTrue("mostly cloudy: the sky has clouds", clouds.getCloudField().getActiveClouds().isNotEmpty())
        assertTrue("a lightning bolt flashed", flashed)
    }
}
