package app.ui2

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.host.BaseFragment
import app.host.HostAppWindow
import app.startup.AndroidWindow
import app.subscription.StoreLauncher
import i18n.Localizer
import platform.Platform
import permissions.PermissionCallback
import rs.core.event.EventSignal
import rs.core.log
import yo.activity.YoActivityInputException
import yo.app.view.ads.ExitAdController
import yo.app.R
import yo.host.ui.options.AdvancedActivity
import yo.lib.mp.model.YoModel

/**
 * The main screen: holds the window (landscape, HUD) and the controllers of its menus and dialogs.
 * MainActivity shows it once the host is loaded.
 */
class MainFragment : BaseFragment() {
    /** Dispatched when the fragment's layout changed (orientation, size). */
    val layoutChangedEvent = EventSignal()

    lateinit var win: AndroidWindow
        private set

    val hostAppWindow = HostAppWindow()

    val testController: TestController by lazy { TestController(this) }
    val subscriptionController: SubscriptionDialogs by lazy { SubscriptionDialogs(this) }
    val landscapeCardController: LandscapeCardController by lazy {
        LandscapeCardController(LandscapeOrganizerController(this))
    }
    private val shareController: ShareController by lazy { ShareController(this) }
    private val notificationIntentHandler: NotificationIntentHandler by lazy { NotificationIntentHandler(this) }
    val fiveStarDialogController: FiveStarDialogController by lazy { FiveStarDialogController(this) }
    private var overflowMenuController: OverflowMenuController? = null

    private var permissionCallback: PermissionCallback? = null
    private var appUpdateController: AppUpdateController? = null

    /** The selected location's id. */
    val currentLocation: String
        get() = YoModel.locationManager.selectedId

    init {
        logTag = "MainFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        // The banner's slot (AndroidBannerController): the stub, and the banner when one loads.
        root.addView(inflater.inflate(R.layout.ads_container, root, false))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log(logTag, "onViewCreated()")
        // The launch input reaches the window before its preload picks the start location.
        val intent = requireActivity().intent
        val isNotification = intent.hasExtra(NotificationExtras.ID_KEY)
        win = AdsContainerController(this, view, if (isNotification) null else parseInput(intent))
        appUpdateController = AppUpdateController(this).also { it.registerFinishCallback() }
        win.menuController.onOpen.add { maxVisibleItems: Any? -> requireOverflowMenuController().open(maxVisibleItems as Int) }
        // A notification tap opens its guide once the window is ready (guides need its screen);
        // any other start shows the window's first guide then (once per window).
        if (isNotification) win.preloadFinishedEvent.addOnce { _: Any? -> notificationIntentHandler.handleIntent(intent) }
        else win.preloadFinishedEvent.addOnce { _: Any? -> win.guideController.startFirstGuide() }
        win.preloadFinishedEvent.addOnce { _: Any? -> startAds() }
    }

    /** The exit ad, shown on the back press that leaves the app; started with the window's ads. */
    private var exitAdController: ExitAdController? = null

    /** Ads start once the window has preloaded, on an edition with ads: consent is asked first. */
    private fun startAds() {
        if (!Platform.hasAds() || isRestricted()) return
        // The consent controller makes its task as an ads.RewardedAdHandler (ads.adapters.ConsentController).
        val consentTask = (YoModel.ad.consentController as? ads.RewardedAdHandler)?.createTask(requireActivity())
        if (consentTask == null) {
            startAdControllers()
            return
        }
        consentTask.onFinishCallback = { if (!isRestricted()) startAdControllers() }
        consentTask.start()
    }

    private fun startAdControllers() {
        win.startAds()
        exitAdController = ExitAdController(this).also { it.start() }
    }

    /** A launch or a later intent: notification taps go to the notification handler, the rest to the window's input. */
    fun handleIntent(intent: Intent) {
        if (intent.hasExtra(NotificationExtras.ID_KEY)) {
            notificationIntentHandler.handleIntent(intent)
            return
        }
        win.preloadResult = parseInput(intent)
    }

    private fun parseInput(intent: Intent): YoActivityInput {
        val input = YoActivityInput()
        try {
            input.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            // A content uri that can not be opened: the window starts without it (parseIntent cleared it).
            Toast.makeText(requireContext(), Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        }
        return input
    }

    override fun onStart() {
        super.onStart()
        win.onStart()
        // A subscription that changed meanwhile (bought in the picker, or over) is told in a dialog.
        subscriptionController.subscribeToChanges()
    }

    override fun onResume() {
        super.onResume()
        win.resume()
    }

    override fun onPause() {
        win.pause()
        super.onPause()
    }

    override fun onStop() {
        subscriptionController.unsubscribeFromChanges()
        win.onStop()
        super.onStop()
    }

    override fun doDestroy() {
        exitAdController?.dispose()
        appUpdateController?.dispose()
        overflowMenuController?.unregisterOrientationListener()
        if (this::win.isInitialized) {
            win.dispose()
        }
    }

    override fun doBackPressed(): Boolean {
        val exitAd = exitAdController
        // The exit ad takes a back press that would leave the app, not one that closes the landscape's panel.
        if (exitAd != null && exitAd.isActive && !win.glView.landscapeNest.panel().isOpen()) {
            exitAd.openDialog(null)
            return true
        }
        win.onBackPressed()
        return true
    }

    fun isRestricted(): Boolean = isStateSaved || !isAdded

    private fun requireOverflowMenuController(): OverflowMenuController {
        var controller = overflowMenuController
        if (controller == null) {
            controller = OverflowMenuController(this)
            overflowMenuController = controller
        }
        return controller
    }

    /** Sets the system bars again (a popup may have shown them): immersive when the platform says so. */
    fun updateSystemUi() {
        if (Platform.isImmersiveModeEnabled) {
            val decorView = requireActivity().window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    fun openLocationSearch() {
        win.nativeUi.openSearch()
    }

    fun showReportWeatherDialog() {
        win.nativeUi.openWeatherReport()
    }

    fun openOptionsActivity() {
        startActivity(Intent(requireActivity(), AdvancedActivity::class.java))
    }

    fun openHelp2() {
        win.nativeUi.showGuide()
    }

    fun openRateDialog() {
        win.nativeUi.showRateApp()
    }

    fun openWallpaperSettings() {
        startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
    }

    fun refreshLayout() {
        layoutChangedEvent.dispatch()
    }

    fun openSubscription(orientation: Int) {
        log(logTag, "openSubscription(), orientation=$orientation")
        StoreLauncher.openUnlimitedStore(requireActivity(), false)
    }

    fun onBeforeNativeWindowOpen() {
        win.beforeNativeWindowOpen()
    }

    fun onAfterNativePopupClosed() {
        win.afterNativeWindowClosed()
    }

    /** A window opened through hostAppWindow (a share target) reported success. */
    fun onNativeWindowSuccess() {
        log(logTag, "onNativeWindowSuccess()")
    }

    /** Starts sharing the screen. */
    fun onShareDone() {
        shareController.share()
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        val context = requireContext()
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(true)
            return
        }
        permissionCallback = callback
        requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            val callback = permissionCallback
            permissionCallback = null
            callback?.onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private var imageCallback: ((Intent?) -> Unit)? = null

    /** Opens the system's gallery or camera for a photo; [callback] gets its answer, null when cancelled. */
    fun requestImage(intent: Intent, callback: (Intent?) -> Unit) {
        imageCallback = callback
        startActivityForResult(intent, IMAGE_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IMAGE_REQUEST_CODE) {
            val callback = imageCallback
            imageCallback = null
            callback?.invoke(if (resultCode == Activity.RESULT_OK) data else null)
            return
        }
        if ((win.nativeUi as? app.startup.AndroidWindowController)?.onActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        if (hostAppWindow.onActivityResult(requestCode, resultCode)) {
            onAfterNativePopupClosed()
            return
        }
        subscriptionController.forwardActivityResult(requestCode, resultCode)
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** The main screen may be shown; set by the host at start. */
        @JvmField
        var enabled = false

        private const val PERMISSION_REQUEST_CODE = 7302
        private const val IMAGE_REQUEST_CODE = 7304
    }
}
