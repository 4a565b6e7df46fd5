/*
 * Starts MainActivity with a VIEW intent carrying location_id=gn:2643743 and waits up to 30 run
 * steps for the window to preload. It then checks that the preload, the location manager's
 * selection and the screen header all reflect that place. A link whose id lacks the "gn:" prefix
 * makes YoActivityInput.parseIntent throw IllegalStateException.
 */
package start

import android.content.Intent
import android.net.Uri
import app.header.ScreenHeader
import app.ui2.MainFragment
import app.ui2.YoActivityInput
import font.AndroidLabelText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** Run as the system runs a weather link: the Application, then MainActivity with the VIEW intent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class DeepLinkTest {
    @Test
    fun weatherLinkOpensItsPlaceOnTheMainScreenAndOneWithoutGeonameIsRefused() {
        val device = Device(RuntimeEnvironment.getApplication(), null)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=gn:2643743"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val locations = YoModel.locationManager
        // The place loads in real time, then the window preloads its landscape and shows the HUD.
        val win = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single().win
        device.run(30) { win.isPreloaded }

        assertEquals("gn:2643743", win.preloadResult?.locationId)
        // The selected id resolves to the bare number, without the "gn:" prefix that the link and
        // the preload result carry.
        assertEquals("2643743", locations.resolveId(locations.selectedId))
        val header = Device.find(win.glView.stage2) { it is ScreenHeader }!!
        // The header's label text is looked up among the header's own descendants only.
        assertNotNull(Device.find(header) { (it as? AndroidLabelText)?.text == "London" })
        // The same id without the "gn:" prefix is refused by parsing alone, with no activity
        // started.
        val malformed = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=2643743"))
        assertThrows(IllegalStateException::class.java) { YoActivityInput().parseIntent(malformed) }
    }
}
