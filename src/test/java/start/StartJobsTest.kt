package start

import android.content.Intent
import app.ui2.MainFragment
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity

/** The start jobs, run as README's start command runs them: the Application, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class StartJobsTest {
    /** J7: the launcher Activity's update check runs at start; a downloaded update asks to restart. */
    @Test
    fun startChecksForAnUpdateAndOffersTheRestart() {
        AppUpdateManager.answer = AppUpdateInfo(2, 11, emptySet())
        val device = Device(RuntimeEnvironment.getApplication(), null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        device.run(3) { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertTrue(activity.supportFragmentManager.fragments.any { it is MainFragment })
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
