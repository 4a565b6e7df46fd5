package start

import android.content.DialogInterface
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import time.Clock
import tutorial.EggHuntWelcomeScreen
import yo.activity.MainActivity
import yo.lib.mp.model.options.EggHuntOptions
import java.util.TimeZone

/** The egg hunt's welcome as a start's first guide. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class EggHuntWelcomeTest {
    /** While the hunt is on, a start past the earlier guides, in the first hours of the place's day, welcomes to it once: its Start marks the welcome seen, and the window that a rotation makes anew shows it no more, while the turned-away window no longer follows the weather. */
    @Test
    fun eggHuntWelcomeShowsOnceWhileTheHuntIsOn() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        device.afterTimeSwipeTutorial { json ->
            json.put("app", JSONObject().put("inspectorGuideShown", true))
            // 1 am in London, by the program's debug shift of its clock.
            val now = System.currentTimeMillis()
            val local = now + TimeZone.getTimeZone("Europe/London").getOffset(now)
            json.put("time", JSONObject().put("debugTimeShift", Math.floorDiv(local, Clock.DAY) * Clock.DAY + 3_600_000L - local))
        }
        EggHuntOptions.jsonString = """{"enabled": true}"""

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val win = device.mainWindow(controller.get())
        device.run(10) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val welcome = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Easter egg hunt", shadowOf(welcome).title.toString())
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.run(1)
        // Started: the welcome is seen, which keeps the next starts from showing it, and its guide ends.
        assertTrue(EggHuntOptions.isWelcomeSeen)
        assertFalse(win.guideController.getCurrentGuide() is EggHuntWelcomeScreen)

        val turnedAway = win.modelHolder.locationModel.alertState
        controller.recreate()
        val second = device.mainWindow(controller.get())
        device.run(10) { second.guideController.getCurrentGuide() is EggHuntWelcomeScreen }
        assertFalse(second.guideController.getCurrentGuide() is EggHuntWelcomeScreen)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === welcome)

        // The turned-away window let go of its models: London's next weather reaches the new window's alerts only.
        val updates = mutableListOf<Any>()
        turnedAway.feedSource.onChange.add { updates.add(turnedAway) }
        val current = second.modelHolder.locationModel.alertState
        current.feedSource.onChange.add { updates.add(current) }
        second.glView.startLocationLoad()
        device.run(10) { updates.isNotEmpty() }
        assertEquals(listOf<Any>(current), updates)
    }
}
