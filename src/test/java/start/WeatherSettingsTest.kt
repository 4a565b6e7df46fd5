package start

import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.options.AdvancedActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.ui.view.PropertyView
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The menu's Settings, then Weather, then the current weather's row open the provider list; picking
 * another provider there makes the main screen's weather that provider's (the weather server stand-in's
 * "nowcast" of London). The list of a place the server does not know shows the error and Retry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WeatherSettingsTest {
    @Test
    fun pickedProviderGivesTheMainScreenItsWeather() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(main)
        val current = { win.modelHolder.locationModel.forecast.weather.current }
        // The main screen must first show the default provider's 9, so the later 12 proves the
        // switch.
        device.run(10) { current().value.value == 9f }
        device.openMenu(main, win)
        device.clickMenuItem("Settings")
        device.run(2)
        val advanced = Robolectric.buildActivity(AdvancedActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        device.run(10) { advanced.supportFragmentManager.findFragmentById(android.R.id.content) != null }
        val fragment = advanced.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        checkNotNull(fragment.findPreference<Preference>("weather")).performClick()

        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(advanced).nextStartedActivity).setup().get()
        val row = { settings.findViewById<PropertyView>(R.id.item1) }
        // The row's summary fills in after the screen is set up, so the test waits for it before
        // reading.
        device.run(10) { row()?.summary?.isNotEmpty() == true }
        assertEquals("Default", row().summary.toString())
        row().performClick()
        // Kept so the result can be delivered back to the settings screen later.
        val request = shadowOf(settings).nextStartedActivityForResult
        val providers = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, request.intent).setup().get()
        val list = providers.findViewById<RecyclerView>(R.id.recycler)
        // Scans the adapter's items for the title and returns its position, or null when absent or
        // while the adapter is empty.
        fun position(title: String) = (0 until (list.adapter?.itemCount ?: 0)).firstOrNull {
            (list.adapter as ui.ProviderItemAdapter).items[it].title == title
        }
        device.run(10) { position("Nowcast stand-in") != null }
        // One more step lets the list lay out the row, since `findViewHolderForAdapterPosition`
        // gives null for positions not laid out yet.
        device.run(1)
        list.findViewHolderForAdapterPosition(checkNotNull(position("Nowcast stand-in")))!!.itemView.performClick()
        // Picking a provider closes the list by itself.
        assertTrue(providers.isFinishing)

        device.run(20) { current().providerId == "nowcast" }
        assertEquals("nowcast", current().providerId)
        assertEquals(12f, current().value.value)
        // Result code 0 with no data; the summary still reads "Nowcast", so the row shows the
        // stored choice rather than anything in the result.
        shadowOf(settings).receiveResult(request.intent, 0, null)
        assertEquals("Nowcast", row().summary.toString())

        // A place the server does not know: the list says so and offers to try again.
        val unknown = Intent(main, CurrentWeatherSettingsActivity::class.java).putExtra("locationId", "gn:1")
        // This list is built straight from an intent, without going through the settings row.
        val adapter = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, unknown).setup().get()
            .findViewById<RecyclerView>(R.id.recycler).adapter as ui.ProviderItemAdapter
        // The error row is added once the lookup for this location has failed, so the test waits
        // for it.
        device.run(10) { adapter.items.any { it is settings.ErrorItem } }
        assertEquals("Error", adapter.items.filterIsInstance<settings.ErrorItem>().single().errorText)
    }
}
