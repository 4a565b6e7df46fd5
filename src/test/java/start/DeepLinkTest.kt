package start

import android.content.Intent
import android.net.Uri
import app.ui2.MainFragment
import app.ui2.YoActivityInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** J5, run as the system runs a weather link: the Application, then MainActivity with the VIEW intent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class DeepLinkTest {
    @Test
    fun weatherLinkWithALocationIdReachesTheWindowAndOneWithoutGeonameIsRefused() {
        val device = Device(RuntimeEnvironment.getApplication(), null)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=gn:2643743"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link)
        val locations = YoModel.locationManager
        // The place loads in real time.
        controller.setup()
        device.run(5) { locations.resolveId(locations.selectedId) == "2643743" }
        val activity = controller.get()

        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        assertEquals("gn:2643743", fragment.win.preloadResult?.locationId)
        assertEquals("2643743", locations.resolveId(locations.selectedId))
        val malformed = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=2643743"))
        assertThrows(IllegalStateException::class.java) { YoActivityInput().parseIntent(malformed) }
    }
}
