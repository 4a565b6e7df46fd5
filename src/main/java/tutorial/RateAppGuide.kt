/*
 * Logs an event, shows the native rate-app prompt on launch and dismisses itself at once. The
 * companion tracks the live instance and logs an error on a duplicate.
 */
package tutorial

import analytics.Analytics
import logging.Log

class RateAppGuide(host: GuideController) : TimedGuide(host) {
    init {
        if (instance != null) Log.error(IllegalStateException("ourInstance is not null"))
        instance = this
    }

    override fun onLaunch() {
        Analytics.logEvent("menu_rate_guide")
        window.nativeUi.showRateApp()
        dismiss()
    }

    override fun onFinished() {
        super.onFinished()
        instance = null
    }

    companion object {
        private var instance: RateAppGuide? = null
    }
}
