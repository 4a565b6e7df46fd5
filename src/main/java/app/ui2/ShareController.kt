/*
 * Runs the share flow for the main fragment. It offers "square", "screenshot" and "landscape file"
 * options, or goes straight to a screenshot when only that option applies. A screenshot share runs
 * a composite task: it renders the GL stage into a cached JPEG, builds forecast text on the GL
 * thread and, when possible, creates a short dynamic link. Then it opens a send chooser through
 * the host app window. The fields `sharing`, `progressDialog`, `task` and `screenshotType` are
 * shared across these steps. `onShareError` must run on every finish so the progress dialog and
 * `sharing` are reset before the next share.
 */
package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import rs.core.MpLogger
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import yo.host.worker.WorkExecutors
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.StoreUtil
import i18n.DateFormats
import i18n.Localizer
import platform.Platform
import platform.Store
import device.Device
import units.UnitFormatter
import moment.MomentModel
import weather.WeatherFormatter
import errors.ErrorReporter
import host.HostApp
import app.host.HostAppWindow
import app.preload.AppWindow
import app.preload.ScreenshotTask as ExportScreenshotFileTask
import landscapeui.LandscapeShare
import app.thread.Clock

class ShareController(private val fragment: MainFragment) {
    /**
     * Guards against re-entry in `share()`. `showProgress` sets it and `onShareError` clears it;
     * the file-export path shows a dialog without setting it.
     */
    private var sharing = false
    /**
     * Non-null exactly while the progress dialog is shown, so `showProgressDialog` never stacks a
     * second dialog.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * The most recently started share task; cancelling the progress dialog cancels whatever is
     * stored here.
     */
    private var task: RsTask? = null
    private var destroyed = false
    /**
     * Display mode used for the exported screenshot: 1 for a normal screenshot, 2 for a square one
     * (tablet in portrait). `paintScreenshotStage` reads it at render time, while export tasks
     * receive the value current when they are created.
     */
    private var screenshotType = 1

    fun markDestroyed() {
        destroyed = true
    }

    /**
     * Finish handler for `ScreenshotTask`. A cancel resets state silently and an error resets
     * state and shows a toast. A success also goes through `onShareError(null)` to dismiss the
     * progress dialog, then assembles subject, text and link and opens the chooser.
     */
    private val taskListener = object : RsTask.FinishCallback {
        override fun onFinish(ev: TaskEvent) {
            val t = ev.task as ScreenshotTask
            if (t.isCancelled) {
                onShareError(null)
                return
            }
            val error = t.error
            onShareError(error)
            if (error != null) {
                return
            }
            val textTask = t.textTask
            // The text task sets `text` before calling `done()`, so on a successful composite
            // finish this holds; otherwise it throws.
            val text = checkNotNull(textTask.text)
            val locationInfo = checkNotNull(fragment.win.modelHolder.mainMomentModel.location.info())
            val subject = Localizer.translate("YoWindow Weather") + ": " + locationInfo.name
            var url = StoreUtil.getProductPageUrl()
            val shortLinkTask = t.shortLinkTask
            // The short link is optional: when it is absent (Huawei store, local landscape) or
            // failed, the store product page URL is shared instead.
            if (shortLinkTask != null && shortLinkTask.isSuccess) {
                url = checkNotNull(shortLinkTask.url)
            }

            // Example: text "Paris\n21°" and link L give "Paris\n21°\nDownload YoWindow Weather L"
            // (translated strings).
            val detailsText = text + "\n" + Localizer.translate("Download YoWindow Weather") + " " + url

            val path = checkNotNull(t.screenshotTask.url)
            val uri = Uri.parse(path)
            startSharingIntent(uri, subject, detailsText)
        }
    }

    /**
     * Every screenshot share writes the same cache file, so a new share overwrites the previous
     * image.
     */
    private val screenshotPath = "cache://yowindow_screenshot.jpg"

    /**
     * Make sure the method is called on the main thread.
     */
    fun share() {
        // Verifies the caller is on the main thread before any UI or field access.
        Clock.mainThread.checkThread()
        // A second request while a screenshot share is in progress is logged and dropped rather
        // than queued.
        if (sharing) {
            severe("Share requested while sharing, skipped")
            return
        }

        val options = buildShareOptions()
        // "screenshot" is always present, so size 1 means neither the square option (tablet
        // portrait) nor the file option (picture landscape) applies.
        if (options.size == 1) {
            // only one option (screenshot)
            // skip dialog
            startScreenshotTask()
            return
        }
        showShareChooser(options)
    }

    /**
     * The dialog is cancellable; back or an outside tap fires `cancelListener`, which cancels the
     * current `task`.
     */
    private fun showProgressDialog() {
        if (progressDialog != null) return
        val builder = AlertDialog.Builder(requireHostActivity())
        builder.setMessage(Localizer.translate("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val alertDialog = builder.create()
        alertDialog.show()
        progressDialog = alertDialog
    }

    /**
     * Called on every outcome, not only failures; a null error (success or cancel) just resets
     * state without a toast.
     */
    private fun onShareError(error: RsError?) {
        dismissProgress()
        sharing = false
        if (error != null) {
            Toast.makeText(fragment.activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildShareOptions(): Map<String, String> {
        // `LinkedHashMap` keeps insertion order, so the chooser's item index maps back to the same
        // key in `showShareChooser`.
        val options = LinkedHashMap<String, String>()
        val orientation = fragment.resources.configuration.orientation
        if (Device.isTablet() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            options.put("square", Localizer.translate("Square"))
        }
        options.put("screenshot", Localizer.translate("Screenshot"))

        // Only picture-type landscapes can be shared as a landscape file.
        if (checkNotNull(fragment.win.glView.landscape.info).manifest.type == "picture") {
            options.put("file", Localizer.translate("Landscape file"))
        }
        return options
    }

    private fun requireHostActivity(): Activity = fragment.requireActivity()

    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showProgress() {
        sharing = true
        showProgressDialog()
    }

    private fun showShareChooser(options: Map<String, String>) {
        val current_orientation = fragment.resources.configuration.orientation
        val mainInfo = checkNotNull(fragment.win.glView.landscape.info)
        val id = checkNotNull(mainInfo.id)
        // Local or content-URL landscapes are exported as a file; any other id is shared as a text
        // link to the server copy.
        val isLocal = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)

        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localizer.translate("Share"))
        // `keys` and the item labels come from the same ordered map, so `which` indexes both
        // consistently.
        val keys: Array<String> = options.keys.toTypedArray()
        builder.setItems(options.values.toTypedArray(), { dialog, which ->
            val key = keys[which]

            if ("file" == key) {
                if (!isLocal) {
                    shareAsText(mainInfo)
                    return@setItems
                }

                // The file export shows the progress dialog but is not stored in `task` and does
                // not set `sharing`.
                showProgressDialog()
                val task = newFileExportTask(mainInfo)
                task.onFinishSignal.addOnce {
                    dismissProgress()

                    val file = task.getResultIntent()
                    // A null result intent ends the export silently; the dialog is already
                    // dismissed.
                    if (file == null) {
                        return@addOnce Unit
                    }
                    shareAsFile(file)
                }
                task.start()
                return@setItems
            }

            if ("square" == key) {
                screenshotType = 1
                // Orientation was captured when the chooser opened, so rotating before tapping
                // does not change the type chosen here.
                if (Device.isTablet() && current_orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenshotType = 2
                }
                startScreenshotTask()
                return@setItems
            }

            if ("screenshot" == key) {
                screenshotType = 1
                startScreenshotTask()
                return@setItems
            }
        })
        builder.show()
    }

    /**
     * Builds an ACTION_SEND for a JPEG stream with subject and text, wraps it in a chooser with an
     * empty initial-intents array, and opens it through the host window.
     * `onBeforeNativeWindowOpen` is called first. The listener calls `onNativeWindowSuccess` when
     * the window's first result value is true.
     */
    private fun startSharingIntent(fileUrl: Uri, subject: String, details: String) {
        val shareIntent1 = Intent(Intent.ACTION_SEND)
        shareIntent1.setType("image/jpeg")
        shareIntent1.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent1.putExtra(Intent.EXTRA_STREAM, fileUrl)
        shareIntent1.putExtra(Intent.EXTRA_TEXT, details)
        val extraShareIntents = java.util.ArrayList<Intent>()

        var chooserIntent = Intent.createChooser(shareIntent1, Localizer.translate("Share"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraShareIntents.toTypedArray())
        log("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val hostAppWindow = fragment.hostAppWindow
        hostAppWindow.finishSignal.add(object : EventListener<HostAppWindow.Result> {
            override fun onEvent(value: HostAppWindow.Result) {
                // The host window reports success as a Boolean in the first result slot; any other
                // type there would throw here.
                val success = value.values[0] as Boolean
                if (success) {
                    fragment.onNativeWindowSuccess()
                }
            }
        })
        hostAppWindow.open(fragment, chooserIntent)
    }

    /**
     * Public entry for a screenshot share: marks sharing, shows progress, then starts a
     * `ScreenshotTask` for the landscape resolved from the selected location. It throws if no
     * landscape info is found for that location.
     */
    fun startScreenshotTask() {
        showProgress()
        val locationManager = HostApp.instance.model.locationManager
        val landscapeInfo: LandscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationManager.selectedId)))
        val shareTask = ScreenshotTask(landscapeInfo)
        shareTask.onFinishCallback = taskListener
        shareTask.start()
        task = shareTask
    }

    /**
     * Cancels the task stored in `task`; its finish callback then sees `isCancelled` and resets
     * state.
     */
    private val cancelListener = DialogInterface.OnCancelListener {
        task?.cancel()
    }

    /**
     * Shares only a rendered screenshot with caller-supplied subject and message, skipping the
     * forecast text and short link. Finish handling mirrors `taskListener`: cancel or error reset
     * state and stop, success opens the chooser on the exported file.
     */
    fun shareScreenshotFile(subject: String, message: String) {
        val task = fragment.win.nativeUi.exportScreenshotTask(screenshotPath, screenshotType, this::paintScreenshotStage)
        this.task = task
        task.setBackground(true)
        task.onFinishCallback = object : RsTask.FinishCallback {
            override fun onFinish(ev: TaskEvent) {
                val t = ev.task as ExportScreenshotFileTask
                if (t.isCancelled) {
                    onShareError(null)
                    return
                }
                val error = t.error
                onShareError(error)
                if (error != null) {
                    return
                }
                val uri = Uri.parse(checkNotNull(t.url))
                startSharingIntent(uri, subject, message)
            }
        }
        // Progress and `sharing` are set after the callback is attached and before `start()`, so a
        // finish always finds them set.
        showProgress()
        task.start()
    }

    /**
     * Render hook passed to the export task: switches the screen to `screenshotType`, prepares it,
     * renders one frame and restores display mode 0.
     */
    private fun paintScreenshotStage() {
        val glScreen = fragment.win.glView
        val screen = glScreen.screen
        screen.displayMode = screenshotType
        screen.prepareForScreenshot()
        glScreen.glStage.render()
        screen.displayMode = 0
    }

    /**
     * Opens the export result intent directly, without a chooser. It is allowed only for picture
     * landscapes, and ids starting with "http" throw via `error()`.
     */
    private fun shareAsFile(file: Intent) {
        Clock.mainThread.checkThread()

        val mainInfo = checkNotNull(fragment.win.glView.landscape.info)
        check(mainInfo.manifest.type == "picture") { "Not a picture" }

        var shareFile: Intent
        val id = checkNotNull(mainInfo.id)
        if (id.startsWith("http")) {
            error("Do not share remote landscapes as a file anymore")
        } else {
            shareFile = file
        }

        val hostAppWindow = fragment.hostAppWindow
        hostAppWindow.finishSignal.add(object : EventListener<HostAppWindow.Result> {
            override fun onEvent(value: HostAppWindow.Result) {
                val success = value.values[0] as Boolean
                if (success) {
                    fragment.onNativeWindowSuccess()
                }
            }
        })
        hostAppWindow.open(fragment, shareFile)
    }

    /**
     * Shares a link to the server copy of a landscape as plain text and HTML. The subject is
     * "YoWindow Weather | Landscape", with " | name" appended when the manifest has a name.
     */
    private fun shareAsText(info: LandscapeInfo) {
        Clock.mainThread.checkThread()

        var subject = Localizer.translate("YoWindow Weather") + " | " + Localizer.translate("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subject += " | " + name
        }
        val id = checkNotNull(info.id)

        val shortId = LandscapeServer.getShortId(id)
        val basePath = LandscapeServer.getLandscapeBaseUrl()
        // Example: base URL B and short id "abc" give "B/abc/landscape.yla".
        val fileUrl = basePath + "/" + shortId + "/landscape.yla"
        val description = (Localizer.translate("YoWindow Weather app required to open the landscape.") + "\n"
                + Localizer.translate("Download YoWindow Weather") + " https://share.example/app" + "\n"
                + Localizer.translate("Landscape file") + " " + fileUrl + "\n        \n")
        val htmlText = """
            ${Localizer.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://share.example/app">${Localizer.translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$fileUrl">${Localizer.translate("Landscape file")}</a>
            """.trimIndent()
        val chooserTitle: CharSequence = Localizer.translate("Share")
        val sharingIntent = Intent()
        sharingIntent.setAction(Intent.ACTION_SEND)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, description)

        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        sharingIntent.setType("text/plain text/html")
        // The new-task flag is added to the existing flags rather than replacing them.
        sharingIntent.flags = sharingIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK

        val hostAppWindow = fragment.hostAppWindow
        hostAppWindow.finishSignal.add(object : EventListener<HostAppWindow.Result> {
            override fun onEvent(value: HostAppWindow.Result) {
                val success = value.values[0] as Boolean
                if (success) {
                    fragment.onNativeWindowSuccess()
                }
            }
        })

        val chooserIntent = Intent.createChooser(sharingIntent, chooserTitle)
        hostAppWindow.open(fragment, chooserIntent)
    }

    companion object {

        /**
         * Creates the short link and returns its URI asynchronously on the main scope. The
         * completion listener runs on a worker executor and only signals the channel; the result
         * is read after `receive` resumes.
         */
        fun fetchShortLinkAsync(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                // Capacity 1 lets the completion listener signal even before receive is reached;
                // receive suspends until the completion listener signals.
                val channel = Channel<Unit>(1)
                val task = createShortLink(landscapeId)
                task.addOnCompleteListener(WorkExecutors.instance.getExecutor()) {
                    channel.trySend(Unit)
                }
                channel.receive()

                try {
                    // `Task.getResult` throws when the task failed, so a failed link is reported
                    // and yields null; a null `shortLink` also yields null.
                    task.result.shortLink
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                    null
                }
            }
        }

        /**
         * Builds a share intent for the landscape file through the given file-provider authority.
         */
        fun getShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            var file = LandscapeShare.getFileUri(context, landscapeInfo,
                   "yo.free.fileprovider")
            val intent = LandscapeShare.createIntent(file)
            return intent
        }

        /**
         * Native landscape ids map to "base/shortId" on the landscape server; any other id is used
         * as the link target as is. The link gets Android and iOS parameters and a short suffix.
         */
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            val id1 = if (LandscapeInfo.isNative(landscapeId)) {
                val shortId = NativeLandscapeIds.findShortId(landscapeId)
                val basePath = LandscapeServer.getLandscapeBaseUrl()
                basePath + "/" + shortId
            } else  {
                landscapeId
            }
            return FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(id1))
            .setDomainUriPrefix("https://share.example")
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder()
                .setMinimumVersion(844)
                .build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder("com.example.weather.ios")
                .build()
            )
            .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        }

        fun newFileExportTask(landscapeInfo: LandscapeInfo): StrollTask {
            return StrollTask(landscapeInfo)
        }

    }

    /**
     * Wraps a short-link request as an `RsTask`. The dynamic-link request starts in the
     * constructor, and `doStart` only attaches the completion listener.
     */
    inner class ShortLinkTask(private val info: LandscapeInfo) : RsTask() {
        private val landscapeId: String
        private val linkTask: Task<ShortDynamicLink>
        var url: String? = null

        init {
            this.landscapeId = checkNotNull(info.id)
            linkTask = createShortLink(landscapeId)
        }

        override fun doStart() {
            val t = this
            // The activity-scoped listener form is removed by the Tasks library when the activity
            // stops, so the task may then never finish.
            linkTask.addOnCompleteListener(requireHostActivity(), OnCompleteListener { task: Task<ShortDynamicLink> ->
                if (t.isCancelled) return@OnCompleteListener
                if (!task.isSuccessful) {
                    t.errorFinish(RsError("error", Localizer.translate("Error")))
                    return@OnCompleteListener
                }
                val shortLink = task.result?.shortLink
                if (MpLogger.rd) {
                    task.result?.previewLink
                }
                url = shortLink.toString()
                t.done()
            })
        }
    }

    /**
     * Composite of the forecast text task, the screenshot export and an optional short-link task.
     * The finish of all of them reaches `taskListener`.
     */
    private inner class ScreenshotTask(info: LandscapeInfo) : CompositeTask() {
        private val info: LandscapeInfo
        val textTask = ShareTextTask()
        /**
         * Created at construction, so it receives the `screenshotType` set before
         * `startScreenshotTask()`.
         */
        val screenshotTask = fragment.win.nativeUi.exportScreenshotTask(screenshotPath, screenshotType, this@ShareController::paintScreenshotStage)

        var shortLinkTask: ShortLinkTask? = null
            private set

        init {
            this.info = info
            screenshotTask.setBackground(true)
        }

        override fun doInit() {
            add(textTask)
            add(screenshotTask)
            // Huawei store builds never request a short link, and among other builds only remote
            // or native landscape ids get one.
            if (Platform.store != Store.HUAWEI) {
                val id = checkNotNull(info.id)
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val linkTask = ShortLinkTask(info)
                    add(linkTask, true)
                    shortLinkTask = linkTask
                }
            }
        }

        /**
         * Reads the moment model on the GL thread, then finishes on the main thread; cancellation
         * is checked on each side of the hop.
         */
        inner class ShareTextTask : RsTask() {
            var text: String? = null
                private set

            override fun doStart() {
                val win = fragment.win
                win.glThreadController.post { loadForecastText(win) }
            }

            private fun loadForecastText(win: AppWindow) {
                if (isCancelled) return
                text = buildForecastText(win.modelHolder.mainMomentModel)
                Clock.mainThread.post { completeTask() }
            }

            private fun completeTask() {
                if (isCancelled) return
                done()
            }

            /**
             * Picks a headline: the place name when live, "today"/"tomorrow" forecasts, or a dated
             * form. The dated form includes the weekday only when the forecast timeline contains
             * the current time. It then appends temperature and weather description when the
             * weather is ready.
             */
            private fun buildForecastText(detailed: MomentModel): String {
                val weather = detailed.moment
                val location = detailed.location
                var place = checkNotNull(location.requireInfo().name)
                val suffix: String
                if (weather.isLive()) {
                    suffix = place
                } else if (weather.isToday()) {
                    suffix = Localizer.format("Today in {0} (forecast)", place)
                } else if (weather.isTomorrow()) {
                    suffix = Localizer.format("Tomorrow in {0} (forecast)", place)
                } else {
                    val moment = weather.localTime
                    val dayTimes = weather.currentTime()
                    // `getMonth` is 1-based, hence the -1; for example, month 3 reads index 2 of
                    // the month names.
                    val month = DateFormats.getMonthNames().get(time.Clock.getMonth(moment) - 1)
                    val day = time.Clock.getDayOfMonth(moment)
                    val when2 = month.toString() + " " + day
                    val daysFilled = location.forecast.timeline
                    if (daysFilled != null && daysFilled.contains(dayTimes)) {
                        val dayOfWeek = time.Clock.weekDay(moment)
                        val dayOfWeekNames = DateFormats.getWeekdayNames()
                        // Weekday numbers are likewise 1-based indexes into the weekday names.
                        val weekDay = dayOfWeekNames.get(dayOfWeek - 1)
                        suffix = Localizer.format("Weather forecast for {0} in {1}", weekDay + " (" + when2 + ")", place)
                    } else {
                        suffix = place + ", " + when2
                    }
                }
                val detailed2 = detailed.weather
                // Without ready weather only the headline is returned, with no blank line or
                // details.
                if (!detailed2.isReady())  {
                    return suffix
                }

                val temperature = detailed2.temperature
                var detailedText = ""
                if (temperature.isProvided()) {
                    detailedText = "" + UnitFormatter.formatValue("temperature", temperature.value, true)
                }
                val weatherForecastText = detailed2.current
                // The weather description is appended only when cloud mode is set, after ", ".
                detailedText += if (weatherForecastText.clouds.mode != null) {
                    ", " + WeatherFormatter.format(detailed2).toString()
                }
                else {
                    ""
                }
                // `trimIndent` drops the first and last blank lines and the common indent, so a
                // non-empty `detailedText` X yields headline + "\n" + X, for example "Paris\n21°".
                return suffix + ("\n\n                " + detailedText + "\n                ").trimIndent()
            }

        }

    }

}
