/*
 * Opens the main screen for London, selects the seaside landscape and waits until it is loaded
 * with its wave sheet, then launches two boats through the landscape's shots. It records each
 * boat's x and the waves' drift, runs until all of them change, and asserts at least two boats and
 * movement of both.
 */
package start

import android.content.Intent
import app.sea.base.WaveSheet
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sea.VesselActor
import yo.activity.MainActivity

/** The seaside landscape, selected for the shown place, opens over the village. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class SeasideTest {
    /** The sea's waves move; a yacht and a motor vessel, launched as the debug panel's shots launch them, cross the sea. */
    @Test
    fun seasideOpensWithMovingWaterAndBoats() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        win.selectLandscape("com.yowindow.seaside", false)
        // Both conditions are needed: the landscape object can be in place before its display tree
        // holds the WaveSheet that is cast below.
        device.run(30) { win.glView.landscape is app.landscape.Landscape && Device.find(win.glView.stage2) { it is WaveSheet } != null }
        val landscape = win.glView.landscape as app.landscape.Landscape
        landscape.showShot("q")
        landscape.showShot("e")
        val stage = win.glView.stage2
        val boats = ArrayList<VesselActor>()
        // Boats are gathered once, right after the shots, so a vessel launched later is not
        // tracked.
        fun collect(node: rs.lib.mp.pixi.DisplayObject) {
            if (node is VesselActor) boats.add(node)
            if (node is rs.lib.mp.pixi.DisplayObjectContainer) node.children.forEach { collect(it) }
        }
        collect(stage)
        val sheet = Device.find(stage) { it is WaveSheet } as WaveSheet
        val start = boats.map { it.worldX }
        val drift = sheet.drift
        // Every collected boat must move, not just one; with no boats all() is true at once and
        // only the drift decides, which is why the count is asserted on its own.
        device.run(30) { boats.indices.all { boats[it].worldX != start[it] } && sheet.drift != drift }

        assertTrue("a yacht and a motor vessel are out: $boats", boats.size >= 2)
        assertTrue("the boats move", boats.indices.all { boats[it].worldX != start[it] })
        assertTrue("the waves move", sheet.drift != drift)
    }
}
