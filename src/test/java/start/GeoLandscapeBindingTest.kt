package start

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * J21: the landscape binding's question, as the window asks it (AppWindow, after the organizer's choice
 * for a home that follows the device): nothing in this build meets the window's condition for it (see
 * README), so the window's native UI is asked the way the window asks it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class GeoLandscapeBindingTest {
    /** The choices are listed with the selected one checked; the pick goes to the callback. */
    @Test
    fun pickGoesToTheCallback() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        var picked: Any? = "none"
        win.nativeUi.bindGeoLandscape(GeoLandscapeBindingDialogViewModel("#home")) { picked = it }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(listOf("Everywhere", "This city"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        assertEquals(0, list.checkedItemPosition)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(GeoLandscapeBindingDialogViewModel.CITY, picked)
    }
}
