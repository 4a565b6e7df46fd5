package start

import android.content.Intent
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

/** J14 on a winter noon in Moscow: grandpa's sled pull starts, walks to its partner and sits it on the sled. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WinterSledPullTest {
    @Test
    fun grandpaPullsHisPartnerOnTheSled() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("date", "2026-01-15").putExtra("time", "12:00")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val win = device.mainWindow(activity, 60)
        val logs = { ShadowLog.getLogs().map { it.msg } }
        val started = { id: String -> logs().any { it.startsWith("Scene start: $id") } }
        device.run(90) { started("grandpa_wander") }
        val arena = (win.glView.landscape as village.VillageLandscape).arena2
        assertTrue(arena.getWinterActivities().startSledPull())
        device.run(120) { started("ScriptGrandmaSitPulledSled") || started("ScriptPigSitPulledSled") }
        assertTrue(started("ScriptGrandpaSledPull"))
        assertTrue(started("ScriptGrandmaSitPulledSled") || started("ScriptPigSitPulledSled"))
        assertFalse(logs().any { it.contains("Exception") })
    }
}
