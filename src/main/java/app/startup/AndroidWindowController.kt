package app.startup

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import app.location.LocationInfoCache
import app.radar.fragment.RadarFragment
import app.preload.ScreenshotTask
import app.preload.WindowController
import app.subscription.PaidFeatureOffer
import app.subscription.StoreLauncher
import app.ui2.BitmapExportTask
import app.ui2.MainFragment
import device.Device
import dialog.Dialog
import dialog.Dialogs
import dialog.ImageDialog
import dialog.Settings
import layout.Size
import panel.ActionsPanel
import photo.PhotoImage
import platform.Platform
import rs.lib.mp.ui.AndroidDialog
import rs.lib.mp.ui.MenuItem
import rs.lib.mp.ui.ListMenuDialog
import rs.lib.mp.ui.PopupMenu
import rs.lib.mp.ui.ProgressDialog
import rs.lib.mp.ui.RootView
import rs.lib.mp.ui.SelectorView
import java.io.ByteArrayOutputStream
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.GuideBuilder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.radar.RadarActivity
import organizer.LandscapeOrganizerIntents
import platform.BundleConverter
import yo.host.ui.landscape.LandscapeOrganizerActivity

/**
 * The window's native UI on Android (AppWindow.nativeUi). The screenshot export, toasts, links and
 * closing are done here; what has no native view in this build yet fails with its name.
 */
class AndroidWindowController(private val awin: AndroidWindow) : WindowController(awin) {
    private fun absent(name: String): Nothing =
        throw UnsupportedOperationException("WindowController.$name has no native UI in this build")

    /** Captures the screen on the GL thread into the file at path ("cache://..." for the cache folder). */
    override fun exportScreenshotTask(mime: String, quality: Int, callback: (() -> Unit)?): ScreenshotTask =
        BitmapExportTask(awin, mime, quality, callback)

    override fun showToast(text: String, duration: Duration) {
        val length = if (duration == Duration.LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(awin.activity, text, length).show()
    }

    override fun openLink(url: String, kind: String?) = Device.openUrl(url)
    override fun close() = awin.activity.finish()
    override fun finish() = awin.activity.finish()
    override fun goBack() = awin.activity.onBackPressed()
    override fun isEnabled(): Boolean = true
    override fun isVisible(): Boolean = true
    override val isRadarAvailable: Boolean
        get() = Platform.isRadarAvailable()

    override fun removeCallback(callbackId: String) = absent("removeCallback")
    override fun closeDialog() = absent("closeDialog")
    override fun createAlert(): Dialog = AndroidDialog(awin.activity)
    /** The image dialog as an alert: its title, text and the image resource of that name as its icon. */
    override fun createImageDialog(): ImageDialog = object : ImageDialog {
        private val builder = android.app.AlertDialog.Builder(awin.activity).setPositiveButton(android.R.string.ok, null)
        override var text: String = ""
        override fun setTitle(title: String) { builder.setTitle(title) }
        override fun setImage(name: String) {
            val id = awin.activity.resources.getIdentifier(name, "drawable", awin.activity.packageName)
            if (id != 0) builder.setIcon(id)
        }
        override fun open() { builder.setMessage(text).show() }
    }

    /**
     * Asks the system's gallery or camera for a photo (the main fragment gets the answer as an
     * activity result), or reads an external image by its uri; the callback gets it as a JPEG, or
     * null when the user cancelled or the image can't be read.
     */
    override fun requestImage(imageSource: ImageSource, format: PhotoImage.Format, callback: (PhotoImage?) -> Unit) {
        val fragment = awin.fragment as MainFragment
        when (imageSource) {
            is ImageSource.External -> callback(readImage(Uri.parse(imageSource.uri), format))
            ImageSource.GALLERY -> fragment.requestImage(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")) {
                callback(it?.data?.let { uri -> readImage(uri, format) })
            }
            ImageSource.CAMERA -> fragment.requestImage(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) {
                @Suppress("DEPRECATION")
                callback((it?.extras?.get("data") as? Bitmap)?.let { bitmap -> PhotoImage(jpeg(bitmap), format) })
            }
        }
    }

    private fun readImage(uri: Uri, format: PhotoImage.Format): PhotoImage? {
        val bytes = runCatching { awin.activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
        // A JPEG is kept as it is; another image is encoded as one.
        if (bytes.size > 1 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return PhotoImage(bytes, format)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return PhotoImage(jpeg(bitmap), format)
    }

    private fun jpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    override fun checkFile(scope: String?, fileId: String, callbackId: String): Boolean = absent("checkFile")
    override fun setTitle(landscapeBinding: String, text: String) = absent("setTitle")
    override fun setDisplayMode(mode: String, duration: Duration?) = absent("setDisplayMode")
    override fun hideGuide() = absent("hideGuide")

    /** Help: the default guide, which the user may cancel or dismiss. */
    override fun showGuide() {
        val guides = awin.guideController as AndroidGuideController
        val builder = GuideBuilder(guides)
        builder.cancelable = true
        builder.setDismissible(true)
        guides.showGuide(builder)
    }

    override fun getRoot(): RootView = absent("getRoot")
    override fun runTask(taskId: String, callback: () -> Unit) = absent("runTask")
    override fun createSelector(items: ArrayList<*>): SelectorView = absent("createSelector")
    override fun createMenu(items: List<MenuItem>): PopupMenu = ListMenuDialog(ArrayList(items), awin.activity)
    /** A "please wait" dialog (the shot tool's): an alert with its title, text and a spinner that the user can't cancel; shown and closed on the main thread. */
    override fun createProgressDialog(): ProgressDialog = object : ProgressDialog() {
        private var dialog: android.app.AlertDialog? = null

        override fun show() = awin.activity.runOnUiThread {
            dialog = android.app.AlertDialog.Builder(awin.activity)
                .setTitle(title)
                .setMessage(text)
                .setView(android.widget.ProgressBar(awin.activity))
                .setCancelable(false)
                .show()
        }

        override fun dismiss() = awin.activity.runOnUiThread {
            dialog?.dismiss()
            dialog = null
        }
    }
    /**
     * The full version's offer for a feature: a dialog titled with the feature (groupId), its
     * pitch (productId) as the message; "Get Full Version" accepts, Close declines, and only a
     * closeable offer goes away with back. onFinish follows its dismissal.
     */
    override fun createPaidFeatureOffer(groupId: String, productId: String?, offerKind: Int): PaidFeatureOffer =
        object : PaidFeatureOffer(groupId, productId, offerKind) {
            override fun open(onAccept: () -> Unit) {
                android.app.AlertDialog.Builder(awin.activity)
                    .setTitle(groupId)
                    .setMessage(productId)
                    .setCancelable(isCloseable())
                    .setPositiveButton(i18n.Localizer.translate("Get Full Version")) { _, _ -> onAccept() }
                    .setNegativeButton(i18n.Localizer.translate("Close"), null)
                    .setOnDismissListener { onFinish.dispatch() }
                    .show()
            }
        }
    override fun refresh() = absent("refresh")
    override fun getSettings(): Settings = absent("getSettings")
    override fun showMessage(id: String) = absent("showMessage")
    override fun reset() = absent("reset")
    private var organizerCallback: ((LandscapeOrganizerResult) -> Unit)? = null

    /** The landscape organizer, for a result that the main fragment hands to onActivityResult. */
    override fun openLandscapeOrganizer(
        landscapeId: String?,
        options: Map<String, Any>?,
        callback: (LandscapeOrganizerResult) -> Unit
    ) {
        val intent = Intent(awin.activity, LandscapeOrganizerActivity::class.java)
        options?.let { intent.putExtras(BundleConverter.toBundle(it)) }
        intent.putExtra("landscapeId", landscapeId)
        organizerCallback = callback
        awin.fragment.startActivityForResult(intent, ORGANIZER_REQUEST_CODE)
    }

    /** True when the result was the organizer's; its callback then has it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != ORGANIZER_REQUEST_CODE) return false
        val callback = organizerCallback ?: return true
        organizerCallback = null
        callback(LandscapeOrganizerIntents.read(resultCode, data))
        return true
    }
    /** An action guide's panel: the new-feature dialog, with its "Don't show again" check box. */
    override fun createPanel(): ActionsPanel = app.dialogs.NewFeatureDialog(awin.activity).apply {
        checkboxText = i18n.Localizer.translate("Don't show again")
        isCheckboxVisible = true
    }
    override fun getDialogs(): Dialogs = dialog.AndroidDialogs(awin.activity)
    /** How far the landscape just chosen for home applies (this city, everywhere): the pick goes to the callback; back keeps the selected one. */
    override fun bindGeoLandscape(viewModel: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit) {
        val items = viewModel.items
        android.app.AlertDialog.Builder(awin.activity)
            .setTitle(viewModel.title)
            .setSingleChoiceItems(items.map { it.label }.toTypedArray(), items.indexOf(viewModel.findSelectedItem())) { dialog, which ->
                dialog.dismiss()
                callback(items[which].id)
            }
            .setOnCancelListener { callback(viewModel.selectedId.value) }
            .show()
    }
    override fun setBusy(busy: Boolean) = absent("setBusy")
    override fun submitForm(url: String, data: Map<*, *>, callback: (Any?) -> Unit) = absent("submitForm")
    /** The settings: on a TV its own settings steps, elsewhere the settings screen of the menu's Settings. */
    override fun showSettings() {
        val screen = if (Device.isTv()) app.tvsettings.TvSettingsActivity::class.java else yo.host.ui.options.AdvancedActivity::class.java
        awin.activity.startActivity(Intent(awin.activity, screen))
    }
    override fun showAbout() = absent("showAbout")
    override fun openGallery() = absent("openGallery")
    override fun openCamera() = absent("openCamera")
    override fun pause() = absent("pause")
    override fun setProgress(value: Int) = absent("setProgress")
    override fun downloadLandscape(landscapeBodyStr: String, size: Size, targetSize: Size, callback: (Any?, Any?) -> Unit) =
        absent("downloadLandscape")
    /** The overflow menu, as the phone header's menu button opens it. */
    override fun openMenu() = awin.menuController.open(awin.glView.screen.maxVisibleItems)
    /** Rating is done on the store page. */
    override fun showRateApp() = StoreLauncher.openPlayStore(awin.activity)
    /** The radar of the shown location. */
    override fun openRadar() {
        val locationId = checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        val position = LocationInfoCache.get(locationId)?.getEarthPosition()
        val intent = Intent(awin.activity, RadarActivity::class.java)
        intent.putExtras(RadarFragment.createArguments(position?.latitude ?: Double.NaN, position?.longitude ?: Double.NaN, locationId))
        awin.activity.startActivity(intent)
    }
    /** The popup ad shows when its rules allow (PopupAdController.update). */
    override fun showInterstitial() {
        awin.popupAdController?.requestShow()
    }

    /** Loads the popup's native ad ahead of a show. */
    override fun prepareInterstitial() {
        val owner = YoModel.ad.nativeSplashOwner
        if (!owner.isLoading && !owner.isLoaded && YoModel.ad.canRequestAds) owner.load()
    }
    override fun share(title: String, text: String) = absent("share")
    /** The location search: the place found by name is selected and shown. */
    override fun openSearch() = awin.activity.runOnUiThread { LocationSearchDialog(awin.activity).show() }
    /** The location's weather alerts, the one of [alertId] first. */
    override fun openAlerts(locationId: String, alertId: String?) = awin.activity.runOnUiThread {
        WeatherAlertsDialog(awin.activity).show(locationId, alertId)
    }
    override fun openWeatherReport() {
        WeatherReportDialog(awin.activity).show()
    }
    /** The new landscape is already selected and shown; the organizer, which would list it, is not open while the editor runs. */
    override fun notifyEditFinished() {
    }
    /** The card of the landscape shown for the selected location, at its comments when [scrollToComments]. */
    override fun openComments(scrollToComments: Boolean) {
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeId(landscapeManager.selectedLandscapeId)
        val intent = Intent(awin.activity, yo.host.ui.landscape.card.LandscapeCardActivity::class.java)
        intent.putExtra("item", landscapeui.LandscapeItemId.fromId(landscapeId).serialize())
        intent.putExtra("locationId", YoModel.locationManager.selectedLocationId())
        intent.putExtra("scrollToComments", scrollToComments)
        awin.activity.startActivity(intent)
    }

    companion object {
        const val ORGANIZER_REQUEST_CODE = 7303
    }
}
