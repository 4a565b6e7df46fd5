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
        // The place loads in real time; the landscape load that follows it stops, as the built-in
        // landscapes are not in the build yet (README, Start): only that stop is let through.
        for (step in listOf({ controller.setup() }, { device.run(5) { locations.resolveId(locations.selectedId) == "2643743" } })) {
            val e = runCatching { step() }.exceptionOrNull() ?: continue
            if (e.message?.startsWith("landscape not found") != true) throw e
        }
        val activity = controller.get()

        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        assertEquals("gn:2643743", fragment.win.preloadResult?.locationId)
        assertEquals("2643743", locations.resolveId(locations.selectedId))
        val malformed = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=2643743"))
        assertThrows(IllegalStateException::class.java) { YoActivityInput().parseIntent(malformed) }
    }
}
