package app.startup

import landscape.effects.ValleyLandscape
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import app.preload.AppWindow
import app.preload.MapProvider
import app.preload.WindowController
import app.preload.WindowPreloadTask
import app.screen.BaseScreen
import app.ui2.MainFragment
import landscape.view.GlStageView
import permissions.PermissionCallback
import render.RenderSurfaceView
import rs.core.task.RsTask
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import tutorial.GuideController
import weather2.WeatherStage
import yo.activity.guide.AndroidGuideController
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.MainWindowBannerController
import yo.app.view.ads.PopupAdController
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * The window on Android: the landscape screen on a render surface inside the fragment's view (the
 * screensaver's: inside its container), the banner container and the native dialogs. The app's
 * window starts its preload when created.
 */
open class AndroidWindow(
    /** The Activity, or the screensaver's service. */
    val context: Context,
    val androidView: View,
    clientItem: String,
    /** What the launch intent asks for (a location, a time), read by the preload. */
    launchInput: app.preload.PreloadResult?
) : AppWindow(clientItem) {
    lateinit var fragment: Fragment

    val activity: Activity
        get() = context as Activity

    /** Lays out the window's Android views again (after an orientation or size change). */
    inner class Layout {
        fun refresh() {
            androidView.requestLayout()
        }
    }

    val layout = Layout()

    /** The window is in store shots mode (the shot game for store pictures); the menu then offers "store_shots". */
    var isStoreShotsMode = false

    val videoCaptureController: VideoCaptureController by lazy { VideoCaptureController(this) }

    private var windowBannerController: MainWindowBannerController? = null

    /** The main window's banner, started by startAds; null before. */
    fun getBannerController(): MainWindowBannerController? = windowBannerController

    /** The popup (interstitial) ad that the window's native UI shows on request; null before startAds. */
    var popupAdController: PopupAdController? = null
        private set

    /** Starts the window's banner (in the ads container) and its popup ad; consent has been asked before. */
    fun startAds() {
        windowBannerController = MainWindowBannerController(this).also { it.start() }
        popupAdController = PopupAdController(this).also { it.start() }
    }

    val isTabletLayout: Boolean
        get() = context.resources.configuration.smallestScreenWidthDp >= 600

    fun isPortrait(): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /** The headless renderer the window's screen runs on; its thread is the window's GL thread. */
    val renderer = AndroidPixiRenderer(clientItem)

    init {
        glThreadController = renderer.threadController
        soundManager = sound.SoundManager()
        nativeUi = AndroidWindowController(this)
        ViewCompat.setOnApplyWindowInsetsListener(androidView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topInset = bars.top
            bottomInset = bars.bottom
            insets
        }
        preloadResult = launchInput
        if (preloadsAtOnce) {
            val task = createPreloadTask()
            preloadTask = task
            task.start()
        }
    }

    /** The app's window preloads when created; the screensaver's once its view is set up. */
    protected open val preloadsAtOnce: Boolean
        get() = true

    protected fun createPreloadTask(): WindowPreloadTask = AndroidWindowPreloadTask(this)

    /** Opens the subscription for the orientation of an offer. */
    open fun applyOrientation(orientation: Int) {
    }

    open fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        callback.onResult(false)
    }

    /** The host's layout changed. */
    open fun loadHost() {
    }

    /** The window's views are gone. */
    open fun onDestroyed() {
    }

    /** The view group the render surface is put in, under the window's other views. */
    open fun surfaceParent(): ViewGroup? = androidView as? ViewGroup

    /** The view group the banner is put in. */
    open fun createContainer(): ViewGroup? = androidView as? ViewGroup

    override fun onLandscapeChosen() {
    }

    override fun doPreloadFinish() {
    }

    override fun doClose() {
        activity.finish()
    }

    override fun reload() {
        activity.recreate()
    }

    override fun doCreateBannerController(): BannerController =
        AndroidBannerController(yo.lib.mp.model.YoAdvertising.ADMOB_BANNER_ID, context, androidView)

    override fun doCreateGuideController(): GuideController = AndroidGuideController(this)

    /** The organizer's gallery and camera buttons: the editor's wizard starts by asking for a photo from [source]. */
    public override fun openImagePicker(source: WindowController.ImageSource) {
        editLandscapeController.startWizard(source)
    }

    override fun doCreateNativePopupAdController(): NativePopupAdController =
        AndroidSimpleNativePopupAdController(fragment as MainFragment)

    override fun doCreateMapProvider(): MapProvider = object : MapProvider {}

    override fun doAfterPreload() {
    }

    override fun refreshUi() {
    }

    override fun doPause() {
    }

    override fun doResume() {
    }

    override fun doStartContent() {
    }

    override fun doStopContent() {
    }

    override fun doDispose() {
        windowBannerController?.dispose()
        popupAdController?.dispose()
        onDestroyed()
    }

    /** Preloads the window: its screen on a headless render surface, then location and landscape. */
    private class AndroidWindowPreloadTask(private val awin: AndroidWindow) : WindowPreloadTask(awin) {
        /** The landscape context learns the built-in landscapes it can build, and how to make a photo landscape. */
        init {
            contextCallback = {
                it.landscapeRegistry.registerBuilder("com.yowindow.village") { village.VillageLandscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.valley") { ValleyLandscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.town") { town.TownLandscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.airport") { runaway.AirportLandscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.station") { train.StationLandscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.seaside") { app.landscape.Landscape() }
                it.landscapeRegistry.registerBuilder("com.yowindow.oriental") { oriental.OrientalLandscape() }
                it.photoLandscapeFactory = { url -> photo.FolderPhotoLandscape(url) }
            }
        }

        /** The renderer gets its stage, the surface goes under the window's other views and the frames start. */
        override fun createLandscapeContext(clientItem: String): BaseScreen {
            val renderer = awin.renderer
            renderer.stage = WeatherStage(renderer)
            val surface = RenderSurfaceView(awin.context, renderer)
            val match = ViewGroup.LayoutParams.MATCH_PARENT
            awin.surfaceParent()?.addView(surface, 0, ViewGroup.LayoutParams(match, match))
            renderer.start()
            return GlStageView(awin, surface, clientItem)
        }

        /** Without a home yet, the device's position finds it. */
        override fun createFallbackLocationTask(): RsTask? = createGeoLocationTask()

        /** The model is loaded: the screen and its GL preload are set up. */
        override fun onPreloadStarted() {
            initGlStage()
        }
    }
}
