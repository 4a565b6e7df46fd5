package start

import android.content.Intent
import android.widget.SeekBar
import app.radar.fragment.RadarFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.radar.RadarActivity

/** The radar, from the overflow menu's Radar item. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class RadarTest {
    /**
     * The radar opens for the shown place (Moscow), loads the frames' tiles from the tile server
     * stand-in and plays along its time line; the tiles east of the layer's area, which the server
     * lacks (404), stay empty while the rest load.
     */
    @Test
    fun radarLoadsTilesAndPlays() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        device.openMenu(main, device.mainWindow(main))
        device.clickMenuItem("Radar")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, intent.component?.className)
        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val seekBar = { Device.findView(radar.window.decorView) { it is SeekBar } as SeekBar }
        device.run(60) { seekBar().max == 7 }
        assertEquals(7, seekBar().max)
        assertTrue(server.radar.RadarServer.requests.any { it.startsWith("3/6/38/") && it.endsWith(" 200") })
        assertTrue(server.radar.RadarServer.requests.any { it.startsWith("3/6/39/") && it.endsWith(" 404") })
        assertTrue(radar.supportFragmentManager.fragments.single() is RadarFragment)

        // A tap on a time label under the bar seeks to the time that it marks.
        fun labels() = mutableListOf<android.widget.TextView>().also { found ->
            Device.findView(radar.window.decorView) { if (it is android.widget.TextView && it.tag is Int) found.add(it); false }
        }
        device.run(5) { labels().size > 1 }
        labels().first().performClick()
        val first = seekBar().progress
        labels().last().performClick()
        assertNotEquals(first, seekBar().progress)

        val start = seekBar().progress
        radar.findViewById<android.view.View>(R.id.top_button).performClick()
        device.run(5) { seekBar().progress != start }
        assertNotEquals(start, seekBar().progress)

        // The map server's login carries the user name and password in its query, encoded.
        assertEquals("http://h/authorize/token?user=a%26b&password=p%3Dw", yo.lib.mp.model.radar.RadarServer.buildAuthUrl("http://h", "a&b", "p=w"))
    }
}
