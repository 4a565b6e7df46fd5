package start

import android.content.Intent
import app.hud.Control
import app.landscape.ui.LandscapeActionsGrid
import app.screen2.LandscapeActionsButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** J2, J14: the HUD's actions button opens the village's actions panel, whose live button closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class ActionsPanelTest {
    /** In winter Moscow the grid lists the snow actions and none of the summer ones (village/SeasonalActions). */
    @Test
    fun panelListsTheSeasonsActionsAndItsLiveButtonClosesIt() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val stage = device.mainWindow(activity).glView.stage2
        device.tap(activity, Device.find(stage) { it is LandscapeActionsButton && it.isVisible } as Control)

        val panel = Device.find(stage) { it is app.football.LandscapeActionsPanel }!!
        val grid = Device.find(panel) { it is LandscapeActionsGrid } as LandscapeActionsGrid
        val listed = grid.content.children.map { it.name }
        assertEquals(listOf("sled", "figure_skate", "pair_figure_skate", "ski", "snowman", "snowball", "snow_angels", "dog_under_snow",
            "cat_under_snow", "cow_figure_skate", "pig_ski", "sled_ride"), listed.take(12))
        assertEquals(emptyList<String>(), listed.filter { it in listOf("sunbathe", "grandpa_swim", "duck", "mushroom", "stork", "scythe") })
        device.tap(activity, Device.find(panel) { it.name == "liveButton" } as Control)
        assertNull(Device.find(stage) { it === panel })
    }
}
