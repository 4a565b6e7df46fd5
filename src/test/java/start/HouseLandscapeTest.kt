/*
 * Opens the oriental landscape in the main window and checks its house: the minute hand's rotation
 * matches the model's local time, a lantern is present, and pointer events sent to a door change
 * its custom transform.
 */
package start

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import oriental.OrientalLandscape
import rs.lib.mp.pixi.DisplayObject
import time.Clock
import yo.activity.MainActivity
import kotlin.math.PI
import kotlin.math.abs

/** The oriental landscape's house, with its lanterns, clock, rooms and doors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class HouseLandscapeTest {
    /** The house opens with its clock showing the moment's time; a tap swings a door open. */
    @Test
    fun houseOpensWithItsClockAndDoors() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        win.selectLandscape("com.yowindow.oriental", false)
        // Searches stage2 depth-first for the first display object with that name; the result is
        // null until the landscape has built it.
        val named = { name: String -> Device.find(win.glView.stage2) { it.name == name } }
        device.run(30) { win.glView.landscape is OrientalLandscape && named("door1") != null }
        device.run(2)

        val landscape = win.glView.landscape as OrientalLandscape
        val minutes = Clock.minutesAngle(landscape.context.weatherState.localTime).toInt()
        // The value is truncated to an Int, counted at 6 degrees each and converted to radians, so
        // 15 gives 90°, about 1.571. The hand may be off by up to 0.2.
        assertEquals(minutes * 6 * PI.toFloat() / 180, named("minute_handle")!!.rotation, 0.2f)
        assertTrue(named("lantern1_mc") != null)
        val door = named("door1") as DisplayObject
        // Two events, action 0 then 1, go straight to the door's onMotion rather than through the
        // render surface. The anonymous subclass reports a single pointer: id 0, type 1, at (1,
        // 1).
        for (action in listOf(0, 1)) door.onMotion.dispatch(object : rs.lib.mp.pixi.PointerEvent(action, 1f, 1f, 0L) {
            override val pointerCount = 1
            override val actionIndex = 0
            override fun getPointerId(pointerIndex: Int) = 0
            override fun getPointerType(pointerIndex: Int) = 1
            override fun getPointerX(pointerIndex: Int) = 1f
            override fun getPointerY(pointerIndex: Int) = 1f
        })
        // Waits until the first entry of the door's custom transform moves more than 0.01 away
        // from 1. The transform must exist by then, or the !! throws.
        device.run(1) { abs(door.customTransform!![0] - 1f) > 0.01f }
        assertNotEquals(1f, door.customTransform!![0], 0.01f)
    }
}
