package start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.ui.Tooltip
import yo.activity.MainActivity
import yo.host.ui.landscape.LandscapeOrganizerActivity

/** A notification tap that invites the user to make a landscape of a photo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class PhotoLandscapeTipTest {
    /** The photo-landscape notification prompts to add a photo; Add points a tooltip at the landscape button, whose tap opens the organizer at its gallery and camera buttons, the editor's way in. */
    @Test
    fun photoLandscapePromptOpensTheOrganizersPhotoButtons() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val tap = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "photoLandscape")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val win = device.mainWindow(activity)

        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertEquals("Add your photo to YoWindow", shadowOf(prompt).title.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After 5 s without a touch a tooltip points at the landscape button, whose tap opens the organizer.
        device.run(10) { Device.find(win.glView.stage2) { it is Tooltip } != null }
        device.tap(activity, win.glView.screen.landscapeButton)
        device.run(5) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val organizer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LandscapeOrganizerActivity::class.java.name, organizer.component?.className)
        assertTrue(organizer.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false))
    }
}
