package start

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import options.WallpaperOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.wallpaper.WallpaperSettingsActivity

/**
 * The live wallpaper's settings screen, as the wallpaper picker opens it: its preferences show
 * the wallpaper's options, and a switch changed there reaches them when the screen is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WallpaperSettingsTest {
    @Test
    fun settingsShowAndChangeTheWallpaperOptions() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val activity = controller.get()
        fun fragment() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat?
        fun darkGlass() = fragment()?.findPreference<SwitchPreferenceCompat>("darkGlass")
        device.run(30) { darkGlass()?.title == "Dark glass" }
        assertEquals("Wallpaper", activity.title)
        // Outside the app there is nothing to set as wallpaper.
        assertNull(fragment()!!.findPreference("set_as_wallpaper"))
        assertEquals(WallpaperOptions.centered, fragment()!!.findPreference<SwitchPreferenceCompat>("centered")!!.isChecked)
        val before = WallpaperOptions.darkGlass
        darkGlass()!!.performClick()
        controller.pause()
        assertTrue(WallpaperOptions.darkGlass != before)
    }
}
