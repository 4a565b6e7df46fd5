/*
 * Runs the consent flow as an RsTask. doStart decides exemption and finishes at once if exempt;
 * otherwise it requests a consent info update, then loads and shows the form if one is required.
 * The form callback ends the task with done or errorFinish. It also dispatches onConsentChange
 * when ads have newly become requestable. doFinish reports back to the controller.
 */
package ads.adapters

import platform.Platform
import platform.Store
import android.app.Activity
import time.Clock
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import rs.core.MpLogger
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

class ConsentTask(private val activity: Activity, private val controller: ConsentController) : RsTask() {
    override fun doStart() {
        val licenseManager = YoModel.licenseManager
        // The flag is written on the controller before any UMP call, so its query methods
        // short-circuit even if the task ends right here.
        controller.isConsentExempt = Platform.isConsentDisabled() || Platform.store === Store.HUAWEI || licenseManager.isRussiaAccountEstimation || licenseManager.isBelarusAccountEstimation
        if (controller.isConsentExempt) {
            done()
            return
        }
        val builder = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
        // Only when MpLogger.rd is set is a hashed test device id registered through UMP debug
        // settings.
        if (MpLogger.rd) {
            builder.setConsentDebugSettings(ConsentDebugSettings.Builder(activity)
                    .addTestDeviceHashedId("C99655DC71E2C379113FE3C39F9EC903")
                    .build()
            )
        }
        val params = builder.build()
        val consentInformation = controller.getConsentInformation()
        // Used only to log how long the info update took.
        val consentFormStartTime = Clock.now()
        consentInformation.requestConsentInfoUpdate(
            this.activity, params, { loadConsentForm(consentInformation, consentFormStartTime, this) },
            { e: FormError -> onConsentRequestError(this, e) })
    }

    override fun doFinish(e: TaskEvent) {
        controller.onConsentTaskFinished(this)
    }

    companion object {
        private fun loadConsentForm(it: ConsentInformation, consentFormStartTime: Long, task: ConsentTask) {
            // Captured before the form is shown so the result callback can detect a change from
            // not requestable to requestable.
            val oldCanRequestAds = it.canRequestAds()
            p("consentFormTime=" + (Clock.now() - consentFormStartTime) + "ms, oldCanRequestAds=" + oldCanRequestAds)
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                task.activity) { e: FormError? -> onConsentFormResult(task, it, oldCanRequestAds, e) }
        }

        private fun onConsentFormResult(task: ConsentTask, it: ConsentInformation, oldCanRequestAds: Boolean, e: FormError?) {
            // A task cancelled while the form was open ignores the result.
            if (task.isCancelled) return

            if (e != null) {
                severe("Consent error code: " + e.errorCode + ", message: " + e.message)
                task.errorFinish(RsError("error", e.message))
                return
            }
            // Example: false before the form and true after dispatches onConsentChange, while true
            // before means no dispatch at all.
            if (it.canRequestAds() && !oldCanRequestAds) {
                task.controller.onConsentChange.dispatch(task.controller)
            }

            task.done()
        }

        private fun onConsentRequestError(task: ConsentTask, e: FormError) {
            severe("Consent error code: " + e.errorCode + ", message: " + e.message)
            if (!task.isFinished) {
                task.errorFinish(RsError("error", e.message))
            }
        }
    }

}
