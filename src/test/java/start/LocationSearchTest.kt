package start

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** The menu's Locations finds a place by its name and shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, shadows = [DeviceGeocoder::class])
class LocationSearchTest {
    /**
     * An unknown name is said so and the dialog stays; a known one is selected, and the main screen shows its
     * name and weather (the village russian, as Moscow's), and London's alert and the header's geo icon (of the home found from the device's
     * position, kept for later starts) no more.
     */
    @Test
    fun placeFoundByNameIsShown() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val stage = win.glView.stage2
        val warning = Device.find(stage) { it is app.screen2.WarningButton }!!
        assertTrue(warning.isVisible)
        val geoIcon = (Device.find(stage) { it is app.header.HeaderLocationButton } as rs.lib.mp.pixi.DisplayObjectContainer).children[1]
        assertTrue(geoIcon.isVisible)
        assertTrue(app.location.LocationManager().isGeoLocationEnabled())
        device.openMenu(activity, win)
        device.clickMenuItem("Locations")
        device.run(1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = Device.findView(dialog.window!!.decorView) { it is EditText } as EditText
        fun find(name: String) {
            input.setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            device.run(10) { !dialog.isShowing || input.error != null }
        }

        find("Atlantis")
        assertEquals("No place found for \"Atlantis\"", input.error?.toString())
        // The ufo carries the dog off (as its abduction does) while Moscow's winter tree replaces London's: each is
        // disposed once, by the arena that holds it. The village's own abduction (a rare roll) may have the dog already.
        val arena = (win.glView.landscape as village.VillageLandscape).arena2
        device.run(30) { arena.dog.isLoaded && arena.dog.parent != null }
        if (!arena.ufo.hasActivity() && !arena.dog.isAttached) arena.ufo.attachActor(arena.dog, "rope_end", "rope_end")
        find("Moscow")
        assertEquals("524901", YoModel.locationManager.selectedId)
        // A place's info is asked for by the place's own id, never by the home's stand-in.
        assertThrows(RuntimeException::class.java) { app.location.LocationInfoRequest(app.location.LocationManager.HOME) }
        device.run(20) { Device.find(stage) { (it as? font.AndroidLabelText)?.text == "-8" } != null }
        assertNotNull(Device.find(stage) { (it as? font.AndroidLabelText)?.text == "Moscow" })
        assertNotNull(Device.find(stage) { (it as? font.AndroidLabelText)?.text == "-8" })
        assertFalse(warning.isVisible)
        assertFalse(geoIcon.isVisible)
        // The village is Moscow's now, russian: its house wears the russian skins.
        assertEquals("season_russian/winter,russian", arena.house.house.spine.skeleton.getSkin())
    }
}
