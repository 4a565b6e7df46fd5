/*
 * Picks tutorial guides and runs them one at a time for a window. startFirstGuide() runs once and
 * may wait for the consent task; then showNextGuide() walks a fixed priority list and starts the
 * first guide whose conditions hold. startGuide() marks any current guide done before installing
 * the new one, and a guide calls clearGuide() when it is dismissed. finishEvent listeners chain
 * follow-up guides: the location search leads to a swipe guide, and a swipe guide leads to
 * showSwipeGuide(). A chain stops when the finished guide has shown set, meaning it was marked
 * done rather than plainly dismissed.
 */
package tutorial

import app.preload.AppWindow
import ads.core.ConsentControllerBase
import device.Device
import app.location.LocationInfoCache
import analytics.Analytics
import logging.Log
import platform.Platform
import rs.core.p
import rs.core.severe
import rs.core.event.EventListener
import rs.core.task.WrapperTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import util.Interpolator
import time.Clock
import yo.core.options.AppOptions
import yo.core.options.AppPrefs
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.UiOptions

abstract class GuideController(
	val window: AppWindow
) {
	/**
	 * Holds at most one guide; startGuide() replaces it, and clearGuide(), setCurrentGuide(null)
	 * and cancelGuides() clear it.
	 */
	private var currentGuide: Guide? = null

	private var inspectorStarted = false
	private var firstStarted = false

	/**
	 * Runs when the initial location search finishes. shown is true only after markDone(), so a
	 * search dismissed because a home was chosen gives cancelled == false. Then, unless tutorials
	 * are disabled or the swipe tutorial is complete, a swipe guide follows and launches
	 * immediately.
	 */
	private val firstGuideListener: EventListener<Guide> = object : EventListener<Guide> {
		override fun onEvent(value: Guide) {
			val cancelled = value.shown
			value.finish()
			if (!cancelled && !Device.isTutorialDisabled() && !GuideOptions.timeSwipeTutorialComplete) {
				p("Initial TimeSwipeGuide()")
				val tg = SwipeTutorialGuide(this@GuideController)
				tg.launchOnStart = true
				tg.finishEvent.add(swipeListener)
				startGuide(tg)
			}
		}
	}

	/**
	 * Returns true once a guide is started, and also when tutorials are disabled and nothing is
	 * started. Checks stop at the first match, so their order is the priority. Both callers ignore
	 * the result.
	 */
	private fun showNextGuide(): Boolean {
		var locationManager = YoModel.locationManager
		if (locationManager.getHomeInfo() == null) {
			val guide = InitialLocationSearchGuide(this)
			guide.finishEvent.add(firstGuideListener)
			startGuide(guide)
			return true
		}
		// Checked after the location guide, so a missing home location is asked for even when
		// tutorials are disabled.
		if (Device.isTutorialDisabled()) {
			return true
		}

		var e = Clock.now()

		val appOptions = AppOptions
		// Due only when no reminder timestamp is stored (NaN) or the stored one is over 60 days
		// old, and then only if Interpolator.shouldLaunch accepts the current reminder count.
		val isTimeToRemind =
			if (Clock.isNaN(appOptions.getSwipeReminderTimestamp())
					|| e - appOptions.getSwipeReminderTimestamp() > 5184000000L) { // 60 days
				if (Interpolator.shouldLaunch(GuideOptions.timeSwipeReminderCount)) {
					true
				} else {
					// While the reminder is not due, each eligible check counts up, so
					// shouldLaunch sees a growing count.
					GuideOptions.timeSwipeReminderCount = GuideOptions.timeSwipeReminderCount + 1
					false
				}
			} else false

		// Shown as the first-time tutorial until it is complete, or in reminder mode when a
		// reminder is due; only reminders are logged to analytics.
		if (!GuideOptions.timeSwipeTutorialComplete || isTimeToRemind) {
			p("First TimeSwipeGuide()")
			if (isTimeToRemind) {
				Analytics.logEvent("screen_swipe_reminder",null)
			}
			val guide = SwipeTutorialGuide(this)
			guide.reminderMode = isTimeToRemind
			guide.finishEvent.add(swipeListener)
			startGuide(guide)

			return true
		}

		if (!UiOptions.hud.isVisible && !appOptions.isHudGuideShown()) {
			val g = StartupTip(this)
			g.setIndex(1)
			g.launchOnStart = true
			startGuide(g)
			return true
		}

		if (!appOptions.isInspectorGuideShown() && !UiOptions.Hud.inspector.isVisible) {
			startInspectorGuide()
			return true
		}

		if (tryShowEggGuide()) {
			return true
		}

		// checkNotNull throws when the location manager has no current info.
		val info = checkNotNull(locationManager.getCurrentInfo())
		if (info.isWithinHours(Clock.localTime(info.offset()), 4) && appOptions.getEggHunt().isEnabled() && !EggHuntOptions.isWelcomeSeen) {
			startGuide(EggHuntWelcomeScreen(this))
			return true
		}

		if (RadarButtonGuide.shouldShowGuide) {
			startGuide(RadarButtonGuide(this))
			return true
		}

		if (LandscapesDiscoveryGuide.canShowGuide) {
			startGuide(LandscapesDiscoveryGuide(this))
			return true
		}

		if (tryShowHudGuide()) {
			return true
		}

		if (StartupTip.canShow()) {
			startGuide(StartupTip(this))
			return true
		}

		val psiDisplayTimestamp = AdsSettings.psiDisplayTimestamp
		// A PSI display less than 60000 ms (one minute) ago holds back the rate prompt; a NaN
		// timestamp means no display has been recorded.
		val isPsiJustShown = !Clock.isNaN(psiDisplayTimestamp) && e - psiDisplayTimestamp < 60000L
		// The rate prompt needs a supported platform, ads enabled, consent not disabled and at
		// least 15 activity sessions.
		if (Platform.isSupportedPlatform() && AppPrefs.isAdsEnabled && !Platform.isConsentDisabled() && AppPrefs.activitySessionCount >= 15 && !isPsiJustShown) {
			startGuide(RateAppGuide(this))
			return true
		}

		// The result is ignored, so the checks below still run; if it started a guide through
		// startGuide(), a later startGuide() marks that guide done.
		tryShowSaleGuide()

		if (YoModel.licenseManager.isSaleMode && YoModel.licenseManager.isFree) {
			e = Clock.now()
			appOptions
				.getSaleTimestamp()
				.let {
					// The sale cycle restarts when no sale timestamp is stored (0) or the stored
					// one is more than 2592000000 ms (30 days) old. The timestamp becomes now, the
					// "sale" promo timestamp becomes 0 and its counter becomes 4.
					if (it == 0L || it + 2592000000L < e) { // 30 days
						appOptions.setSaleTimestamp(e)
						val key = "sale"
						AppOptions.setPromoTimestamp(key, 0)
						AppOptions.setPromoCounter(key, 4)
					}
				}

			val timestamp = AppOptions.getPromoTimestamp("sale")
			// The promo timestamp is compared with the session count, and -1 turns it off; right
			// after a reset it is 0, so any session count shows MenuGuide.
			if (timestamp != -1L && AppPrefs.activitySessionCount >= timestamp) {
				startGuide(MenuGuide(this))
				return true
			}
		}

		if (WeatherReportGuide.shouldShowGuide()) {
			startGuide(WeatherReportGuide(this))
			return true
		}

		return false
	}

	protected abstract fun tryShowHudGuide(): Boolean

	protected abstract fun tryShowSaleGuide(): Boolean
	protected abstract fun showSwipeGuide()
	protected abstract fun tryShowEggGuide(): Boolean

	/**
	 * Finishes the swipe guide and, unless it was marked done, hands on to showSwipeGuide().
	 */
	private val swipeListener: EventListener<Guide> = object : EventListener<Guide> {
		override fun onEvent(value: Guide) {
			val cancel = value.shown
			value.finish()
			if (cancel) return
			showSwipeGuide()
		}
	}

	/**
	 * Starts LandscapesDiscoveryGuide if it is due.
	 */
	protected open fun tryShowOrganizerGuide() {
		if (LandscapesDiscoveryGuide.canShowGuide) {
			startGuide(LandscapesDiscoveryGuide(this))
		}
	}

	/**
	 * inspectorStarted lets the inspector guide start at most once per controller; a second call
	 * only logs an error.
	 */
	protected fun startInspectorGuide() {
		if (inspectorStarted) {
			Log.error(IllegalStateException("Inspector tutorial was already started"))
			return
		}

		inspectorStarted = true
		val inspectorGuide = InstanceGuide(this)
		inspectorGuide.finishEvent.add(inspectorListener)
		startGuide(inspectorGuide)
	}

	private val inspectorListener: EventListener<Guide> = object : EventListener<Guide> {
		override fun onEvent(value: Guide) {
			val inspectorGuide = getCurrentGuide()
			if (inspectorGuide == null) {
				severe("Inspector tutorial was interrupted")
				return
			}
			val cancelled = inspectorGuide.shown
			inspectorGuide.finish()

			setCurrentGuide(null)

			if (cancelled) return
			tryShowOrganizerGuide()
		}
	}

	/**
	 * Setting finished makes a later consent completion skip showNextGuide(); finishing the
	 * current guide dismisses it if it is still active.
	 */
	fun cancelGuides() {
		finished = true
		currentGuide?.finish()
		currentGuide = null
	}

	private var finished = false

	fun getCurrentGuide(): Guide? {
		return currentGuide
	}

	fun clearGuide(guide: Guide) {
		// Identity check, so a guide that has been replaced cannot clear the newer current guide.
		if (currentGuide !== guide) return
		currentGuide = null
	}

	fun setCurrentGuide(value: Guide?) {
		currentGuide = value
	}

	/**
	 * Starts the first guide, after the consent task when it is needed.
	 */
	fun startFirstGuide() {
		if (firstStarted) throw IllegalStateException("startFirstGuide() called for the second time")
		firstStarted = true
		val consentController: ConsentControllerBase? = YoModel.ad.consentController
		// When consent applies, is accepted and a controller exists, guide selection waits for the
		// wrapped consent task to finish; otherwise it runs at once.
		if (!Platform.isConsentDisabled() && Device.isConsentAccepted() && consentController != null) {
			val firstTask: RsTask = checkNotNull(consentController.consentTask)
			var task: RsTask = WrapperTask(firstTask)
			task.onFinishCallback = { onConsentDone(it) }
			task.start()
			return
		} else showNextGuide()
	}

	private fun onConsentDone(event: TaskEvent) {
		if (finished) {
			return
		}
		showNextGuide()
	}

	fun startGuide(guide: Guide) {
		p("GuideController", "startGuide: $guide")

		// markDone() sets shown on the old guide and dismisses it, and its clearGuide() nulls
		// currentGuide before the new guide is stored. Because shown is set, the old guide's
		// finishEvent listeners start no follow-up.
		currentGuide?.let {
			severe("startGuide(), currentGuide is not null, value=$it, cancelled")
			it.markDone()
		}

		currentGuide = guide
		guide.start()
	}

	fun startSwipeReminder() {
		// Does nothing while a StartupTip is current, so a running tip is not restarted.
		if (currentGuide is StartupTip) {
			return
		}

		val g = StartupTip(this)
		g.setIndex(1)
		g.launchOnStart = true
		startGuide(g)

	}

}
