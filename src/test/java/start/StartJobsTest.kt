/*
 * Checks that launching MainActivity with a Play update already downloaded shows the main fragment
 * and asks the user to restart. A FakeAppUpdateManager is first driven through a flexible update
 * until its download is complete. It is then wrapped in an UpdateManager by a replacement
 * HostApp.hostFactory, which is installed before the activity is built, so the activity's start-up
 * check reads that state. The test then runs the device until an alert dialog appears.
 */
package start

import android.app.Activity
import android.content.Intent
import app.ui2.MainFragment
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import host.HostApp
import host.HostFactory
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
import update.UpdateManager
import yo.activity.MainActivity

/** The start jobs, run as README's start command runs them: the Application, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class StartJobsTest {
    /** The launcher Activity's update check runs at start; an update Play has downloaded asks to restart. */
    @Test
    fun startChecksForAnUpdateAndOffersTheRestart() {
        val context = RuntimeEnvironment.getApplication()
        // The fake's calls follow the order of its flexible flow: it offers version 2, the flow
        // starts from a separate Activity, the user accepts, and the download starts and
        // completes.
        val play = FakeAppUpdateManager(context).apply {
            setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
            startUpdateFlowForResult(appUpdateInfo.result, AppUpdateType.FLEXIBLE, Robolectric.setupActivity(Activity::class.java), 0)
            userAcceptsUpdate()
            downloadStarts()
            downloadCompletes()
        }
        // This is assigned before MainActivity is built, so that the activity's update check gets
        // this factory's UpdateManager around the fake.
        HostApp.hostFactory = object : HostFactory() {
            override fun createUpdateManager() = UpdateManager(context, play)
        }
        val device = Device(context, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The wait ends as soon as any alert dialog exists, with a limit of 5; the assertion on
        // its message below tells it apart from another dialog.
        device.run(5) { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertTrue(activity.supportFragmentManager.fragments.any { it is MainFragment })
        val prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("YoWindow update has just been downloaded.", prompt.message.toString())
    }
}
