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

/** The HUD's actions button opens the village's actions panel, whose live button closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class ActionsPanelTest {
    /**
     * In winter Moscow the grid lists the snow actions and none of the summer ones, and the russian culture's
     * (village/SeasonalActions), as Moscow's village is russian: its house and kennel wear the russian skins. A
     * western culture in the same season lists the western ones and dresses the kennel anew.
     */
    @Test
    fun panelListsTheSeasonsActionsAndItsLiveButtonClosesIt() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val stage = win.glView.stage2
        fun openPanel(): rs.lib.mp.pixi.DisplayObject {
            device.tap(activity, Device.find(stage) { it is LandscapeActionsButton && it.isVisible } as Control)
            return Device.find(stage) { it is app.football.LandscapeActionsPanel }!!
        }
        fun listed(panel: rs.lib.mp.pixi.DisplayObject) = (Device.find(panel) { it is LandscapeActionsGrid } as LandscapeActionsGrid).content.children.map { it.name }

        val panel = openPanel()
        assertEquals(listOf("sled", "figure_skate", "pair_figure_skate", "ski", "snowman", "snowball", "snow_angels", "dog_under_snow",
            "cat_under_snow", "cow_figure_skate", "pig_ski", "sled_ride", "baba_yaga", "gorynych", "moroz", "santa"), listed(panel))
        val arena = (win.glView.landscape as village.VillageLandscape).arena2
        assertEquals("season_russian/winter,russian", arena.house.house.spine.skeleton.getSkin())
        assertEquals("season/winter,russian", arena.getKennel().spine.skeleton.getSkin())
        // The live button's start padding (wider than its end one on a phone) is on its left, where its icon starts.
        val live = Device.find(panel) { it.name == "liveButton" } as app.hud.RsButton
        assertEquals(true, live.paddingLeft > live.paddingRight)
        device.tap(activity, live)
        assertNull(Device.find(stage) { it === panel })

        win.glView.landscape.context.culture.isWestern = true
        assertEquals(listOf("witch", "dragon", "santa"), listed(openPanel()).drop(12))
        assertEquals("season/winter,western", arena.getKennel().spine.skeleton.getSkin())
    }
}
