/*
 * Ties a BannerController created by the window to that window's lifecycle. start copies the
 * window's current orientation, stopped state, lifecycle count and the lock-screen flag into the
 * controller, starts it, and subscribes to start, stop, native window and main view events. Those
 * events keep the stopped, paused and orientation state in step and reposition the banner
 * container. dispose removes the subscriptions and disposes the controller only if start ran.
 * isOnLockScreen must be set before start to take effect.
 */
package yo.app.view.ads

import android.widget.FrameLayout
import app.startup.AndroidWindow
import yo.lib.mp.model.ad.BannerController

class MainWindowBannerController(val win: AndroidWindow) {
    private var isDisposing = false
    private var isRunning = false
    var isOnLockScreen = false
    /**
     * Created at construction, so it exists before start.
     */
    val bannerController: BannerController = win.createBannerController()

    /**
     * A banner click dispatches the window's tick event.
     */
    private val onAdClicked: (Any?) -> Unit = {
        win.tickEvent.dispatch()
    }


    private val onWindowStop: (Any?) -> Unit = {
        bannerController.isWindowStopped = true
    }

    private val onWindowStart: (Any?) -> Unit = {
        bannerController.isWindowStopped = false
    }

    private val onNativeWindowOpen: (Any?) -> Unit = {
        updatePause()
    }

    private val onNativeWindowClose: (Any?) -> Unit = {
        updatePause()
    }

    /**
     * Orientation is read again on each main view event, and the banner's margin is recomputed.
     */
    private val onOrientationChange: (Any?) -> Unit = {
        bannerController.isPortraitOrientation = win.isPortrait()
        updateBannerLayout()
    }

    private fun updateBannerLayout() {
        val view = win.createContainer()?: throw IllegalStateException("Required value was null.")
        val params = view.layoutParams as FrameLayout.LayoutParams
        // The bottom margin equals the surface height, e.g. a surfaceHeight of 600 gives a 600 px
        // margin; the cast requires the container to sit in a FrameLayout.
        params.bottomMargin = win.surfaceHeight
        view.setLayoutParams(params)
    }

    private fun updatePause() {
        val hasNativeWindow = win.isNativeWindowOpen()
        // The banner stays paused while any native window is open; this runs at start and on each
        // open or close.
        bannerController.isWindowPaused = hasNativeWindow
    }

    fun dispose() {
        isDisposing = true
        // Without a prior start nothing was subscribed, so dispose returns early; clearing
        // isRunning also turns a second dispose into a no-op.
        if (!isRunning) return
        isRunning = false
        bannerController.onAdClicked.remove(onAdClicked)
        bannerController.dispose()
        
        win.startEvent.remove(onWindowStart)
        win.stopEvent.remove(onWindowStop)
        win.windowOpenEvent.remove(onNativeWindowOpen)
        win.windowCloseEvent.remove(onNativeWindowClose)
        win.mainViewEvent.remove(onOrientationChange)
        isDisposing = true
    }

    fun start() {
        isRunning = true
        bannerController.isPortraitOrientation = win.isPortrait()
        bannerController.onAdClicked.add(onAdClicked)
        bannerController.isWindowStopped = win.isStopped
        // canOpenWindow is false only when lifecycleCount is exactly 2.
        bannerController.canOpenWindow = win.lifecycleCount != 2
        bannerController.isVisibleExtra = !isOnLockScreen
        bannerController.start()
        win.startEvent.add(onWindowStart)
        win.stopEvent.add(onWindowStop)
        win.windowOpenEvent.add(onNativeWindowOpen)
        win.windowCloseEvent.add(onNativeWindowClose)
        win.mainViewEvent.add(onOrientationChange)
        // Pause state and layout are applied once here, because no event reports the state the
        // window already has at start.
        updatePause()
        updateBannerLayout()
    }

}
