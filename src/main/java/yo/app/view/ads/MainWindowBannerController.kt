package yo.app.view.ads

import android.widget.FrameLayout
import app.startup.AndroidWindow
import yo.lib.mp.model.ad.BannerController

/**
 * Ties the banner controller to the window's lifecycle, native-window and orientation events.
 */
class MainWindowBannerController(val win: AndroidWindow) {
    private var isDisposing = false
    private var isRunning = false
    var isOnLockScreen = false
    val bannerController: BannerController = win.getBannerController()

    private val onAdClicked: () -> Unit = {
        win.tickEvent.dispatch()
    }


    private val onWindowStop: () -> Unit = {
        bannerController.setWindowStopped(true)
    }

    private val onWindowStart: () -> Unit = {
        bannerController.setWindowStopped(false)
    }

    private val onNativeWindowOpen: () -> Unit = {
        updatePause()
    }

    private val onNativeWindowClose: () -> Unit = {
        updatePause()
    }

    private val onOrientationChange: () -> Unit = {
        bannerController.setPortraitOrientation(win.isPortrait())
        updateBannerLayout()
    }

    private fun updateBannerLayout() {
        // Fails fast if the window cannot provide a banner container.
        val view = win.createContainer()?: throw IllegalStateException("Required value was null.")
        val params = view.layoutParams as FrameLayout.LayoutParams
        // Lifts the banner above the surface by its height, so it is recalculated on every
        // orientation change.
        params.bottomMargin = win.surfaceHeight
        view.setLayoutParams(params)
    }

    private fun updatePause() {
        val hasNativeWindow = win.isNativeWindowOpen()
        bannerController.setWindowPaused(hasNativeWindow)
    }

    fun dispose() {
        isDisposing = true
        // Nothing was subscribed if start() never ran, so there is nothing to unsubscribe.
        if (!isRunning) return
        isRunning = false
        bannerController.onAdClicked.unsubscribe(onAdClicked)
        bannerController.dispose()
        
        win.startEvent.unsubscribe(onWindowStart)
        win.stopEvent.unsubscribe(onWindowStop)
        win.windowOpenEvent.unsubscribe(onNativeWindowOpen)
        win.windowCloseEvent.unsubscribe(onNativeWindowClose)
        win.mainViewEvent.unsubscribe(onOrientationChange)
        isDisposing = true
    }

    fun start() {
        isRunning = true
        bannerController.setPortraitOrientation(win.isPortrait())
        bannerController.onAdClicked.subscribe(onAdClicked)
        bannerController.setWindowStopped(win.isStopped)
        // Opening windows from the banner is blocked when the lifecycle count equals 2.
        bannerController.setCanOpenWindow(win.lifecycleCount != 2 )
        bannerController.setVisibleExtra(!isOnLockScreen)
        bannerController.start()
        win.startEvent.subscribe(onWindowStart)
        win.stopEvent.subscribe(onWindowStop)
        win.windowOpenEvent.subscribe(onNativeWindowOpen)
        win.windowCloseEvent.subscribe(onNativeWindowClose)
        win.mainViewEvent.subscribe(onOrientationChange)
        // Applied after subscribing so the current native-window state is taken over even if no
        // event fires later.
        updatePause()
        updateBannerLayout()
    }

}
