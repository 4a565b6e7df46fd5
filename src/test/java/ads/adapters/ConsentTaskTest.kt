package ads.adapters

import android.app.Activity
import android.os.Looper
import app.system.SystemContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.Edition
import platform.Platform
import platform.Store

/** The consent task of the free Play edition asks the consent platform and completes; ads may then be requested. */
@RunWith(RobolectricTestRunner::class)
class ConsentTaskTest {
    @Test
    fun consentTaskCompletesAndAdsMayBeRequested() {
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        Platform.edition = Edition.FREE
        Platform.store = Store.PLAY_STORE
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = ConsentController(activity)
        var consentChanged = false
        controller.onConsentChange.add { _: Any? -> consentChanged = true }

        val task = checkNotNull(controller.createTask(activity))
        task.start()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(task.isFinished)
        assertTrue(task.isSuccess)
        assertFalse(controller.isConsentExempt)
        assertTrue(controller.canRequestAds())
        assertTrue(controller.isConsentObtained())
        // Ads were allowed before the form too, so no change is reported.
        assertFalse(consentChanged)
    }
}
