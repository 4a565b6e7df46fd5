package start

import android.content.Intent
import android.net.Uri
import app.ui2.MainFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tutorial.InitialLocationSearchGuide
import tutorial.SwipeTutorialGuide
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** A first start without a home: from a weather link, with no position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class InitialSearchGuideTest {
    /** Without a home the window's first guide is the location search guide; once a home is chosen it ends and the time-swipe tutorial follows. */
    @Test
    fun withoutAHomeTheFirstGuideAsksForOne() {
        val device = Device(RuntimeEnvironment.getApplication(), null)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/weather?location_id=gn:524901"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // The linked place is shown at once (as in DeepLinkTest): the window may preload before a listener could be added.
        val win = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single().win
        device.run(30) { win.isPreloaded }
        device.run(2)
        assertTrue(win.guideController.getCurrentGuide() is InitialLocationSearchGuide)

        // The user makes the shown place home, as a location search's choice does.
        val locations = YoModel.locationManager
        locations.selectLocation(locations.selectedLocationId()!!, true)
        locations.apply()
        device.run(2)
        assertTrue(win.guideController.getCurrentGuide() is SwipeTutorialGuide)
    }
}
