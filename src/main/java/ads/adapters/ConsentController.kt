/*
 * Wraps Google's User Messaging Platform consent state for the ad layer. createTask makes a
 * ConsentTask, which sets isConsentExempt and refreshes the shared ConsentInformation. The query
 * methods read that object, and an exemption makes canRequestAds and isConsentObtained return
 * true.
 */
package ads.adapters

import ads.RewardedAdHandler
import ads.core.ConsentControllerBase
import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import rs.core.severe
import rs.core.task.RsTask

class ConsentController(context: Context) : ConsentControllerBase(), RewardedAdHandler {
    /**
     * ConsentTask reaches this object through getConsentInformation, so the updates the task
     * requests are seen by the query methods here.
     */
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    override var consentTask: RsTask? = null

    fun getConsentInformation(): ConsentInformation {
        return consentInformation
    }

    /**
     * Each call stores the new task in consentTask, replacing any earlier one.
     */
    override fun createTask(activity: Activity): RsTask? {
        val task = ConsentTask(activity, this)
        consentTask = task
        return task
    }

    fun onConsentTaskFinished(t: ConsentTask) {
        t.isSuccess
    }

    override fun canRequestAds(): Boolean {
        if (isConsentExempt) return true
        return consentInformation.canRequestAds()
    }

    override fun isConsentObtained(): Boolean {
        if (isConsentExempt) return true
        // NOT_REQUIRED counts as obtained, so users with no consent requirement report true.
        return consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED || consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED
    }

    override fun bindFragment(fragment: Fragment) {
        UserMessagingPlatform.showPrivacyOptionsForm(fragment.requireActivity()) { e: FormError? -> logFormError(this, e) }
    }

    override fun isPrivacyOptionsRequired(): Boolean {
        return consentInformation.getPrivacyOptionsRequirementStatus() === ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    override fun dispose() {
    }

    companion object {
        /**
         * Only non-null errors are logged, since a null error is the success result of the form
         * callback.
         */
        private fun logFormError(t: ConsentController, e: FormError?) {
            if (e == null) return
            severe("Consent error code: " + e.errorCode + ", message: " + e.message)
        }
    }
}
