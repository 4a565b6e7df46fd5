/*
 * Runs an Android screen-saver dream that hosts a DaydreamWindow and ends the dream on user input
 * or on the window's first tick. onAttachedToWindow sets immersive flags and defers initWindow
 * through HostApp.whenReady. initWindow builds the layout, subscribes one-shot callbacks, starts
 * preloading and resumes the window. The stopped, dreaming and listening flags tie these steps
 * together, because the dream can start, stop or detach before the window exists.
 * onDetachedFromWindow tears down once, under the service lock that the GL-thread registration
 * also takes.
 */
package yo.daydream

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.service.dreams.DreamService
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.system.PlatformFlags
import ui.EdgeToEdgeSupport
import device.DeviceUtils
import host.HostApp
import analytics.Analytics
import rs.core.event.Callback2
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import daydream.DaydreamWindow
import yo.app.R

@SuppressLint("NewApi")
class YoDreamService : DreamService() {
    /**
     * Records a dream start that may arrive before initWindow, so initWindow can call win.onStart
     * itself.
     */
    private var dreaming: Boolean = false
    /**
     * Set once in onDetachedFromWindow; every later callback and the GL-thread registration check
     * it and then do nothing.
     */
    private var stopped: Boolean = false
    /**
     * Only when true does detach unsubscribe finishListener from the stage input.
     */
    private var listening: Boolean = false
    /**
     * Seeded in onCreate, so the first configuration change with a different orientation is
     * detected.
     */
    private var orientation = 0
    /**
     * Created only in initWindow, so the lifecycle callbacks check isInitialized before using it.
     */
    private lateinit var win: DaydreamWindow
    private var rootView: View? = null
    private var insets: WindowInsetsCompat? = null
    /**
     * Subscribed once to win.tickEvent; the first tick ends the dream.
     */
    private val onStateChange = Callback2 {
        finish()
    }

    /**
     * Dispatched after an orientation change, once a layout pass reports a new root-view width.
     */
    val heightEvent = EventSignal()

    private fun initWindow() {
        // Detach can happen before HostApp is ready; building a window after teardown is skipped.
        if (stopped) return
        setInteractive(true)
        val isFullscreen = DeviceUtils.isFullscreen()
        setFullscreen(isFullscreen)
        val isScreenBright = !DeviceUtils.isLowPowerMode()
        setScreenBright(isScreenBright)
        if (PlatformFlags.isTv) {
            Analytics.logEvent("tv_open_daydream", null)
        }

        setContentView(R.layout.daydream)
        val rootView = findViewById<View>(R.id.root_view)
        this.rootView = rootView
        win = DaydreamWindow(this, rootView)
        win.lifecycleCount = 2

        val container = findViewById<RelativeLayout>(R.id.main_content)
        win.setContainer(container)

        // Each callback fires at most once; detach still removes all three in case they never
        // fired.
        win.locationChangeEvent.once(onContentChange)
        win.landscapeChangeEvent.once(onLayoutChange)
        win.tickEvent.once(onStateChange)
        win.initializeView()
        // Throws IllegalStateException if the window has no preload task.
        checkNotNull(win.getPreloadTask()).start()
        val edgeToEdgeSupport = EdgeToEdgeSupport.isSupported(this)
        // Without edge-to-edge support applyInsets never runs, and the container keeps its layout
        // margins.
        if (edgeToEdgeSupport) {
            ViewCompat.setOnApplyWindowInsetsListener(
                rootView
            ) { v: View, insets: WindowInsetsCompat ->
                this.insets = insets
                applyInsets()
                insets
            }
        }
        win.resume()
        // If onDreamingStarted already ran, the window is started here; otherwise
        // onDreamingStarted starts it later.
        if (dreaming) {
            win.onStart()
        }
    }

    private fun onBannerHeightChange() {
        updateBottomInset()
    }

    private fun updateBottomInset() {
        // Resetting to 0 first means a missing or hidden banner leaves no offset; a visible 150 px
        // banner ends as setUiScale(150).
        win.setUiScale(0)
        val bannerController = win.getBannerController()?.bannerController
        if (bannerController == null || !bannerController.isVisible) return

        win.setUiScale(bannerController.bannerContainerHeight)
    }


    /**
     * Insets are in pixels
     */
    private fun applyInsets() {
        // Nothing happens until the first insets arrive.
        val insets = insets ?: return
        val insetsCompat =
            insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        win.setSurfaceSize(insetsCompat.top, insetsCompat.bottom)
        // Casting assumes the container sits in a FrameLayout. Assigning the params back makes the
        // new bottom margin take effect.
        val layoutParams = win.createContainer().layoutParams as FrameLayout.LayoutParams

        layoutParams.bottomMargin = insetsCompat.bottom
        win.createContainer().layoutParams = layoutParams
    }


    /**
     * Marks the input event consumed before finishing the dream.
     */
    private val finishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: rs.core.event.Event) {
            value.consumed = true
            finish()
        }
    }

    private val onContentChange = Callback2 {
        onDreamReady()
    }

    private val onLayoutChange = Callback2 {
        observeBannerHeight()
    }

    private fun onDreamReady() {
        // Nothing to do when the content changes
    }

    /**
     * Runs on the GL thread under the service lock. On TV, listening is set but nothing is
     * subscribed, so detach also checks isTv.
     */
    private fun registerFinishListener() {
        listening = true
        if (!PlatformFlags.isTv) {
            win.glView.getRenderer().getStage().getInput().onEvent.once(finishListener)
        }
    }

    /**
     * Reached through the one-shot landscapeChangeEvent. Checking stopped again inside the lock
     * keeps the listener from being added after detach has removed it.
     */
    fun observeBannerHeight() {
        if (stopped) return
        win.glThreadController.post {
            synchronized(this@YoDreamService) {
                if (!stopped) {
                    registerFinishListener()
                }
            }
        }
        updateBottomInset()
        val bannerController = win.getBannerController()?.bannerController ?: return
        bannerController.onHeightChange?.addListener(::onBannerHeightChange)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val window = getWindow()
        val decorView = window.getDecorView()
        // Adds the immersive and hide-navigation flags to the existing ones instead of replacing
        // them.
        decorView.setSystemUiVisibility( decorView.getSystemUiVisibility() or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        HostApp.whenReady(::initWindow)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!this::win.isInitialized) return
        if (stopped) return
        // Fires on every configuration change, even when the orientation is unchanged.
        win.fireResumeEvent()
        val newOrientation = newConfig.orientation
        if (orientation != newOrientation) {
            orientation = newOrientation
            val view = checkNotNull(rootView)
            val lastWidth = view.width
            // The listener stays until the width differs from the pre-change width, then removes
            // itself.
            view.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val width = view.width
                    if (width != lastWidth) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        heightEvent.dispatch()
                    }
                }
            })
        }
    }

    override fun onCreate() {
        super.onCreate()
        orientation = resources.configuration.orientation
    }



    override fun onDestroy() {
        super.onDestroy()
        if (!this::win.isInitialized) return
        win.getBannerController()?.bannerController?.onHeightChange?.removeListener(::onBannerHeightChange)
    }

    override fun onDetachedFromWindow() {
        // The flag is set under the same lock as the GL-thread registration, so that registration
        // cannot run after teardown.
        if (stopped) return
        synchronized(this) {
            stopped = true
            if (listening && !PlatformFlags.isTv) {
                win.glView.getRenderer().getStage().getInput().onEvent.off(finishListener)
            }
        }
        // The window is missing when HostApp never became ready before detach.
        if (this::win.isInitialized) {
            win.locationChangeEvent.off2(onContentChange)
            win.landscapeChangeEvent.off2(onLayoutChange)
            win.tickEvent.off2(onStateChange)
            win.onDestroy()
        }
        super.onDetachedFromWindow()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        log("onDreamingStarted()")
        if (stopped) return
        dreaming = true
        // Before the window exists, the dreaming flag alone carries the start to initWindow.
        if (this::win.isInitialized) {
            win.onStart()
        }
    }

    override fun onDreamingStopped() {
        log("onDreamingStopped()")
        if (stopped) return
        dreaming = false
        if (this::win.isInitialized) {
            win.onStop()
        }
        // The window is stopped before the superclass handles the stop.
        super.onDreamingStopped()
    }
}
