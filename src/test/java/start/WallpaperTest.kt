/*
 * Starts the live wallpaper engine on a device placed at London, then waits until a
 * `VillageLandscape` appears on the renderer's stage. Two offset changes, first page then last
 * page, must move the landscape's user pan. The settings activity is then opened, and its
 * landscape row is clicked. A picker result carrying a landscape id and the `CITY` binding is
 * handed back, and the binding must be stored under the "#home" key.
 */
package start

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import village.VillageLandscape
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.wallpaper.Wallpaper
import yo.wallpaper.WallpaperSettingsActivity

/**
 * The live wallpaper, started as the system starts it, shows the home's landscape; the home pages' scrolling pans it.
 * A landscape picked from its settings is bound to the home place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WallpaperTest {
    @Test
    fun wallpaperShowsTheLandscapeAndPansWithThePages() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val engine = device.startWallpaper(Wallpaper::class.java) as Wallpaper.WallpaperEngine
        // Searches the renderer's display tree, so it returns null until the landscape has loaded.
        fun landscape() = Device.find(engine.renderer.stage) { it is VillageLandscape } as VillageLandscape?
        device.run(40) { landscape() != null }
        assertNotNull(landscape())
        val landscape = landscape()!!
        device.run(2)
        // Reads the first component of the pan values, the horizontal one that page scrolling
        // changes.
        fun pan() = landscape.landscapeView.getOrCreateUserTransform().pan.values[0]
        // The arguments follow `WallpaperService.Engine`: xOffset 0 with a 0.25 step is the first
        // of five pages (0, 0.25, 0.5, 0.75, 1); the second call, at xOffset 1, is the last page.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0)
        device.run(1)
        val first = pan()
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0)
        device.run(1)
        // The pan must differ by more than 0.01, so a tiny rounding shift does not count as
        // panning.
        assertNotEquals(first, pan(), 0.01f)

        // The settings' landscape row opens the organizer; its pick and binding are kept for the home place.
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup().get()
        fun landscapeRow() = (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat?)
            ?.findPreference<Preference>("landscape")
        device.run(30) { landscapeRow() != null }
        landscapeRow()!!.performClick()
        // The row starts its activity for a result; the recorded request is reused so the result
        // matches it.
        val request = shadowOf(settings).nextStartedActivityForResult
        val picked = Intent().putExtra("selectedLandscapeId", "com.yowindow.valley")
            .putExtra("extra_geo_landscape_binding", GeoLandscapeBindingDialogViewModel.CITY)
        // The picked result is delivered at once, with no picker activity ever built.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, picked)
        assertEquals(GeoLandscapeBindingDialogViewModel.CITY, GeoLandscapeBinding.read("#home"))
    }
}
