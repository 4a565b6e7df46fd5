package start

import android.content.Intent
import app.location.LocationInfoCache
import app.ui2.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** J1, run as the system starts the program: the Application, then the launcher Activity, on a device with a position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class FirstStartTest {
    /** J1: the first start finds its home where the device is, through the location server, and the window preloads it. */
    @Test
    fun firstStartFindsItsHomeWhereTheDeviceIs() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        val locations = YoModel.locationManager
        device.throughLandscapeStop({ controller.setup() }, { device.run(15) { locations.resolveId("#home") != null } })
        val activity = controller.get()

        assertEquals("2643741", locations.resolveId("#home"))
        assertEquals("City of London", LocationInfoCache.get("2643741")?.name)
        assertTrue(activity.supportFragmentManager.fragments.any { it is MainFragment })
    }
}
