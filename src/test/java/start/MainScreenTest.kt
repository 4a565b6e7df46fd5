package start

import android.content.Intent
import app.header.ScreenHeader
import app.indicators.TemperatureIndicator
import app.screen2.AppPhoneScreen
import app.timebar.TimeBar
import app.weathericon.WeatherIconControl
import font.AndroidLabelText
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import village.VillageLandscape
import weather.WeatherIcon
import yo.activity.MainActivity

/** Run as the system starts the program: the Application, then the launcher Activity, on a device with a position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class MainScreenTest {
    /** The phone HUD comes up over the landscape, with the home found where the device is and its weather. */
    @Test
    fun mainScreenShowsTheHomeAndItsWeatherOverTheLandscape() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        device.run(5)
        val stage = win.glView.stage2

        assertTrue(win.glView.landscape is VillageLandscape)
        assertNotNull(Device.find(stage) { it is AppPhoneScreen })
        val header = Device.find(stage) { it is ScreenHeader }!!
        assertNotNull(Device.find(header) { (it as? AndroidLabelText)?.text == "City of London" })
        val temperature = Device.find(stage) { it is TemperatureIndicator }!!
        assertNotNull(Device.find(temperature) { (it as? AndroidLabelText)?.text?.matches(Regex("[+-]?\\d+")) == true })
        // The time bar shows the forecast's icon of now, rain, in view (the hour labels and the later clouds lie in
        // the bar, past its edge or past the day's end, as the hour of the run puts them).
        val bar = Device.find(stage) { it is TimeBar }!!
        assertNotNull(Device.find(bar) { it is WeatherIconControl && it.isVisible && WeatherIcon.getGroup(it.iconId) == "rain" })
    }
}
