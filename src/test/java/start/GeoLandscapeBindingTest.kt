package start

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * The landscape binding's question, which the window asks after the organizer's choice for a home that
 * follows the device (found from its position), once the question's timeout has passed since the last one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class GeoLandscapeBindingTest {
    /** The first choice only starts the timeout; the second, past it, asks; the pick is written and the choice shows. */
    @Test
    fun secondChoicePastTheTimeoutAsksTheBinding() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        device.pickLandscape(activity, win, "com.yowindow.valley")
        device.run(30) { win.glView.landscape.info?.id == "com.yowindow.valley" }
        assertEquals("com.yowindow.valley", win.glView.landscape.info?.id)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })

        // The app's clock moved past the question's timeout (five minutes), as its debug time shift moves it.
        time.Clock.setDebugTime(301_000L)
        device.pickLandscape(activity, win, "com.yowindow.seaside")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(listOf("Everywhere", "This city"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        assertEquals(0, list.checkedItemPosition)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(GeoLandscapeBindingDialogViewModel.CITY, GeoLandscapeBinding.read("#home"))
        device.run(30) { win.glView.landscape.info?.id == "com.yowindow.seaside" }
        assertEquals("com.yowindow.seaside", win.glView.landscape.info?.id)
    }
}
