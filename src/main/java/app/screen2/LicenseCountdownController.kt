/*
 * Creates the forecast panel lazily and keeps its selectedDate and the main moment in sync both
 * ways. The suppressUpdates flag stops a change in one direction from being written back. License
 * changes are posted to the stage thread and reset the panel's highlight start to the limited day
 * count. dispose removes every listener that createView added, and only if the panel exists.
 */
package app.screen2

import app.forecast.ForecastPanel
import rs.core.event.EventListener
import app.screen.BaseScreen
import yo.lib.mp.model.YoModel

class LicenseCountdownController(private val rootView: BaseScreen) {
    lateinit var view: ForecastPanel
        private set

    /**
     * Starts true so that panel date changes are ignored until createView finishes; themeListener
     * also sets it around its own assign.
     */
    private var suppressUpdates = true

    /**
     * Copies the main moment into the panel; the flag keeps stageListener from writing that change
     * back.
     */
    private val themeListener: EventListener<Any?> = EventListener {
        suppressUpdates = true
        val mainMomentModel = rootView.clientController.mainMomentModel
        view.selectedDate.assign(mainMomentModel.moment)
        suppressUpdates = false
    }

    /**
     * Copies a user-chosen panel date into the main moment after cancelling the moment controller.
     */
    private val stageListener: EventListener<Any?> = EventListener {
        if (suppressUpdates) return@EventListener
        rootView.clientController.momentController.cancel()
        val mainMomentModel = rootView.clientController.mainMomentModel
        mainMomentModel.moment.assign(view.selectedDate)
    }

    /**
     * Refreshes the highlighted days when the license changes.
     */
    private val licenseChangeHandler: (Any?) -> Unit = licenseChangeHandler@{
        // Returns without action while the app is disposing; otherwise the refresh is posted to
        // the stage's thread.
        if (rootView.isAppDisposing) return@licenseChangeHandler
        rootView.stage2.threadController.post {
            updateLicenseDays()
        }
    }

    /**
     * Creates the forecast panel and binds it to the main moment.
     */
    private fun createView () : ForecastPanel {
        val dpi = rootView.stage2.touchSystem.scale
        val clientController = rootView.clientController
        clientController.mainMomentModel.moment.onChange.add(themeListener)
        view = ForecastPanel(rootView, clientController.locationModel)
        view.setAutoScroll(true)
        // The listener is added before the initial assign. suppressUpdates is still true at that
        // point, so the initial sync does not write back to the moment.
        view.selectedDate.onChange.add(stageListener)
        val mainMomentModel = clientController.mainMomentModel
        view.selectedDate.assign(mainMomentModel.moment)
        // The padding is 20 density units; with scale 2 it is 40.
        view.padding = (20 * dpi).toInt()
        suppressUpdates = false
        updateLicenseDays()

        YoModel.licenseManager.onChange.add(licenseChangeHandler)
        return view
    }

    /**
     * Updates the forecast panel highlight when license state changes.
     */
    private fun updateLicenseDays () {
        val license = YoModel.licenseManager
        // Free licenses highlight from the limited day count, for example 3; any other license
        // passes -1.
        val daysCount = if (license.isFree) license.getLimitedDaysCount() else -1
        view.setHighlightStart(daysCount)
    }

    /**
     * Releases listeners and disposes the created forecast panel.
     */
    fun dispose () {
        // Returns early when the panel was never created, because createView is the only place the
        // listeners are added.
        if (!::view.isInitialized) return
        YoModel.licenseManager.onChange.remove(licenseChangeHandler)
        rootView.clientController.mainMomentModel.moment.onChange.remove(themeListener)
        view.selectedDate.onChange.remove(stageListener)
        view.dispose()
    }

    /**
     * Returns the forecast panel and creates it on first access.
     */
    fun getOrCreateView () : ForecastPanel {
        // createView already assigns view; assigning its returned value here stores the same panel
        // again.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }
}
