package app.preload

import dialog.Dialog
import dialog.Dialogs
import panel.ActionsPanel
import dialog.Settings
import layout.Size
import app.subscription.PaidFeatureOffer
import rs.lib.mp.ui.MenuItem
import rs.lib.mp.ui.PopupMenu
import rs.lib.mp.ui.ProgressDialog
import photo.PhotoImage
import rs.lib.mp.ui.RootView
import rs.lib.mp.ui.SelectorView
import yo.core.options.CoreOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

abstract class WindowController(val win: AppWindow) {
    /**
     * Defaults are saved before reload, so the reloaded window reads them.
     */
    open fun resetOptions() {
        CoreOptions.resetToDefaults()
        YoModel.options.save()
        win.reload()
    }

    abstract fun removeCallback(callbackId: String)
    abstract fun openLink(url: String, kind: String?)
    abstract fun closeDialog()
    abstract fun createAlert(): Dialog
    abstract fun createImageDialog(): dialog.ImageDialog
    /**
     * Sealed, so a when over it covers GALLERY, CAMERA and External, which holds a uri.
     */
    sealed class ImageSource {
        data object GALLERY : ImageSource()
        data object CAMERA : ImageSource()
        data class External(val uri: String) : ImageSource()
    }

    abstract fun requestImage(
        imageSource: ImageSource,
        format: PhotoImage.Format,
        callback: (PhotoImage?) -> Unit,
    )

    abstract fun checkFile(scope: String?, fileId: String, callbackId: String): Boolean
    abstract fun setTitle(landscapeBinding: String, text: String)
    enum class Duration {
        SHORT, LONG
    }
    abstract fun setDisplayMode(mode: String, duration: Duration?)
    abstract fun hideGuide()
    abstract fun showGuide()
    abstract fun close()
    abstract fun getRoot(): RootView
    abstract fun runTask(taskId: String, callback: () -> Unit)
    /**
     * The callback is optional and defaults to null.
     */
    abstract fun exportScreenshotTask(
        mime: String,
        quality: Int,
        callback: (() -> Unit)? = null
    ): ScreenshotTask
    abstract fun isEnabled(): Boolean
    abstract fun createSelector(items: ArrayList<*>): SelectorView
    abstract fun createMenu(items: List<MenuItem>): PopupMenu
    abstract fun createProgressDialog(): ProgressDialog
    abstract fun createPaidFeatureOffer(groupId: String, productId: String?, offerKind: Int): PaidFeatureOffer
    abstract fun refresh()
    abstract fun getSettings(): Settings
    abstract fun showMessage(id: String)
    abstract fun isVisible(): Boolean
    abstract fun finish()
    abstract fun reset()
    /** Opens the landscape organizer; the callback gets what the user did there. */
    abstract fun openLandscapeOrganizer(
        landscapeId: String?,
        options: Map<String, Any>?,
        callback: (LandscapeOrganizerResult) -> Unit
    )
    /** The native panel an action guide shows. */
    abstract fun createPanel(): ActionsPanel
    abstract fun getDialogs(): Dialogs
    abstract fun bindGeoLandscape(viewModel: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit)
    abstract fun setBusy(busy: Boolean)
    abstract fun submitForm(url: String, data: Map<*, *>, callback: (Any?) -> Unit)
    abstract fun showSettings()
    abstract fun showAbout()
    abstract fun openGallery()
    abstract fun openCamera()
    abstract fun goBack()
    abstract fun pause()
    abstract fun setProgress(value: Int)
    abstract fun downloadLandscape(landscapeBodyStr: String, size: Size, targetSize: Size, callback: (Any?, Any?) -> Unit)

    abstract fun showToast(text: String, duration: Duration)
    abstract fun openMenu()
    abstract fun showRateApp()
    abstract val isRadarAvailable: Boolean
    abstract fun openRadar()

    enum class ExitAction {
        DONE, BACK
    }

    /** Shows the interstitial ad prepared by prepareInterstitial, if one is ready. */
    abstract fun showInterstitial()
    abstract fun prepareInterstitial()
    /** Opens the system share sheet with a text. */
    abstract fun share(title: String, text: String)
    /** Opens the location search. */
    abstract fun openSearch()
    /** Opens the location's alerts: the list, or one alert when alertId is given. */
    abstract fun openAlerts(locationId: String, alertId: String?)
    /** Opens the form for reporting the weather seen outside. */
    abstract fun openWeatherReport()

    /** Tells the native UI the landscape editor finished its work (the author wizard is complete). */
    abstract fun notifyEditFinished()
    /** Opens the comments of the current landscape; scrollToComments scrolls the card down to them. */
    abstract fun openComments(scrollToComments: Boolean)
}
