/*
 * Builds the time bar once and keeps it in step with the main moment, the forecast hours, the
 * license day limit and a debug option for minimum hours. createView copies the main moment into
 * the bar's own moment and subscribes to context, moment, license and options changes, and dispose
 * removes those subscriptions. When the user edits the bar's moment, the edit is applied as an
 * instant moment. Changes to the main moment are copied in with that listener detached, so the
 * copy does not echo back. The license and options handlers check for the main thread and post
 * their work through the thread controller.
 */
package app.screen2

import app.timebar.TimeBar
import app.screen.BaseScreen
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.core.event.DeltaEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import app.thread.Clock

class LandscapeInfoController(
    private val rootView: BaseScreen,
) {

    lateinit var view: TimeBar
        private set

    private val licenseListener: (Any?) -> Unit = { onLicenseChange() }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Clock.mainThread.checkThread()
            rootView.threadController.post { updateMinHours() }
        }
    }

    private val contextDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Only deltas marked as all or location refresh the forecast hours; the cast assumes
            // an UpdateDelta and throws for any other type.
            val delta = value.delta as UpdateDelta
            if (!(delta.all || delta.location)) return
            updateHours()
        }
    }

    private val momentChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The listener is removed before assign and added again after it, so copying the main
            // moment in does not fire instantMomentListener and push the same moment back as an
            // instant moment.
            view.moment.onChange.remove(instantMomentListener)
            val clientController = rootView.clientController
            view.moment.assign(clientController.mainMomentModel.moment)
            view.moment.onChange.add(instantMomentListener)
        }
    }

    private val instantMomentListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Cancels the landscape's running moment control before the bar's moment is set as the
            // instant moment.
            rootView.landscape.context.momentController.cancel()
            val moment = view.moment
            rootView.clientController.momentController.setInstantMoment(moment)
        }
    }

    private fun onLicenseChange() {
        Clock.mainThread.checkThread()
        rootView.threadController.post { handleLicenseUpdate() }
    }

    private fun handleLicenseUpdate() {
        updateLicenseDays()
    }

    private fun updateLicenseDays() {
        val licenseManager = YoModel.licenseManager
        // -1 means the days are not limited
        val days = if (licenseManager.isFree) licenseManager.getLimitedDaysCount() else -1
        view.setLimitedDaysCount(days)
    }

    private fun updateMinHours() {
        view.setMinHoursToFillScreen(DebugOptions.minHoursToFillScreen)
    }

    private fun updateHours() {
        val hours = rootView.landscape.context.forecastHours
        view.setForecastHours(hours)
    }

    fun dispose() {
        // The license listener is removed even when the view was never created; the other
        // listeners are only ever added by createView.
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (::view.isInitialized) {
            view.moment.onChange.remove(instantMomentListener)
            rootView.clientController.mainMomentModel.moment.onChange.remove(momentChangeListener)
            rootView.landscape.context.onChange.remove(contextDeltaListener)

            YoModel.options.onChange.remove(optionsListener)
        }
    }

    fun getOrCreateView(): TimeBar {
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    private fun createView(): TimeBar {
        val clientController = rootView.clientController
        view = TimeBar(rootView, clientController.locationModel, clientController.mainMomentModel)
        rootView.landscape.context.onChange.add(contextDeltaListener)
        clientController.mainMomentModel.moment.onChange.add(momentChangeListener)
        view.moment.assign(clientController.mainMomentModel.moment)
        view.moment.onChange.add(instantMomentListener)

        updateHours()

        updateLicenseDays()
        YoModel.licenseManager.onChange.add(licenseListener)

        updateMinHours()

        YoModel.options.onChange.add(optionsListener)
        return view
    }

    /** The time bar. */
    val root: TimeBar get() = getOrCreateView()
}
