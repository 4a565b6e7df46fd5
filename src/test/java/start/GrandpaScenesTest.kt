package start

import android.content.Intent
import grandpa.CoffeeScene2
import grandpa.SledRideScript
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.MainActivity

/** J14: grandpa's coffee break (one of his wander's scenes) on a summer day. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class GrandpaScenesTest {
    /** His coffee scene starts on him; the sled pair's rides (a winter sledding choice) may not start in summer. */
    @Test
    fun grandpaHasHisCoffeeOnASummerDay() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("date", "2026-07-10").putExtra("time", "12:00")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val win = device.mainWindow(activity, 60)
        val logs = { ShadowLog.getLogs().map { it.msg } }
        val started = { id: String -> logs().any { it.startsWith("Scene start: $id") } }
        device.run(90) { started("grandpa_wander") }
        val gp = (win.glView.landscape as village.VillageLandscape).arena2.grandpa
        gp.runScript(CoffeeScene2())
        device.run(60) { started("grandpa_coffee") }
        assertTrue(started("grandpa_coffee"))
        assertFalse(SledRideScript(map.VillageLevel.Id.ROAD, 2).also { it.actor = gp }.canStart())
    }
}
