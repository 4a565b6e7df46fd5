/*
 * Runs the town landscape on a set date at Moscow's coordinates and follows one man from sitting
 * to walking again. MainActivity starts and the town is selected. The test waits for an Engineer
 * that has joined a street, then for a seat whose occupant sits with walking turned off. It checks
 * that he sits exactly at the seat's x, then waits for his walking to be turned back on.
 */
package start

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** The town's street at noon on a clear summer day in Moscow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class TownBenchTest {
    /** A man walks along the town's street to its bench, sits on a seat and later gets up. */
    @Test
    fun manSitsOnTheStreetBench() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("date", "2026-06-15")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val win = device.mainWindow(activity)
        win.selectLandscape("com.yowindow.town", false)
        val stage = win.glView.stage2
        device.run(30) { Device.find(stage) { it is town.TownLandscape } != null && Device.find(stage) { it is people.Engineer && it.joinedStreet != null } != null }
        // Any engineer that has joined a street gives that street's life, and its seating supplies
        // the seats that are watched below.
        val street = (Device.find(stage) { it is people.Engineer && it.joinedStreet != null } as people.Engineer).getStreetLife()
        val seats = street.seating.seats
        // A seat counts only once its occupant has walking disabled, so a man who is merely
        // passing or still arriving does not satisfy the wait.
        device.run(90) { seats.any { it.isSitting && it.occupant?.walkEnabled == false } }
        val seat = seats.first { it.isSitting }
        val man = checkNotNull(seat.occupant)
        // This is an exact float comparison, so the man must be placed at seatX itself, not merely
        // near it.
        assertTrue(man.worldX == seat.seatX && !man.walkEnabled)
        device.run(120) { man.walkEnabled }
        assertTrue(man.walkEnabled)
    }
}
