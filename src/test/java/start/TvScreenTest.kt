package start

import android.content.Intent
import app.screen2.AppTabletScreenController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.MpLogger
import yo.activity.MainActivity

/** The main screen on a TV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television")
class TvScreenTest {
    /** A TV gets the TV HUD, its button row with the home's name and, with the debug switch on, the menu button; settings opens the TV settings. */
    @Test
    fun tvHudComesUpAndItsSettingsButtonOpensTheTvSettings() {
        MpLogger.rd = true
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val stage = device.mainWindow(activity).glView.stage2

        val screen = Device.find(stage) { it is AppTabletScreenController } as AppTabletScreenController
        val buttons = Device.find(screen) { it.name == "tvButtons" } as rs.lib.mp.pixi.DisplayObjectContainer
        assertNotNull(Device.find(buttons) { (it as? font.AndroidLabelText)?.text == "City of London" })
        assertEquals(8, buttons.children.size)
        // The first arrow key with nothing focused focuses a control, and the focus manager tells its listeners.
        val focus = stage.touchSystem.focusManager
        var focusChanges = 0
        focus.focusChanged.add { _: Any? -> focusChanges++ }
        focus.handleKeyEvent(rs.lib.mp.pixi.RsKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN)))
        assertNotNull(focus.focusedControl)
        assertEquals(1, focusChanges)
        device.tap(activity, buttons.children[3] as app.hud.Control)
        assertEquals(app.tvsettings.TvSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
