/*
 * Shows the loading state of the landscape held by a LandscapeView2 as a message label, a progress
 * bar and a retry button stacked in a column. While the panel is on stage, four listeners sit on
 * the current landscape's contentWatcher signals. They move to the new landscape on each switch
 * event and are removed when the panel leaves the stage. Every signal ends in updateView, which
 * sets each child's visibility from the watcher's error and running state. While the watcher holds
 * an error, the panel also listens to NetworkMonitor and retries once the device is connected
 * again.
 */
package app.landscape.ui

import debug.DebugFlags
import app.common.Tracker
import device.Device
import app.hud.RsButton
import app.hud.SimpleProgressIndicator
import i18n.Localizer
import app.landscape2.Landscape
import app.landscape2.LandscapeSwitchEvent
import app.landscape2.LandscapeView2
import rs.lib.mp.ui.layout.ColumnLayout
import logging.Log
import network.NetworkMonitor
import weather2.WeatherStage
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.formatStackTrace
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer

/**
 * The layout is built from the nest's stage, so the nest must already have a stage when the panel
 * is constructed; otherwise checkNotNull throws.
 */
abstract class LandscapePanel(landscapeNest: LandscapeView2) : SkinnedContainer(LayoutContainer2(buildLayout(checkNotNull(landscapeNest.stage)))) {
    private val nest = landscapeNest

    /** The landscape nest the panel reports on. */
    protected val landscapeView: LandscapeView2
        get() = nest
    /**
     * The landscape whose watcher currently holds this panel's listeners; doStageAdded and
     * onLandscapeChanged refresh it, so it can briefly differ from nest.landscape.
     */
    private var landscape: Landscape = landscapeNest.landscape
    /**
     * True exactly while onConnectionChange is registered with NetworkMonitor.onChange; every add
     * and remove flips it, so the callback is never registered twice.
     */
    private var connectionListening = false
    /**
     * When true, updateView keeps the panel hidden even if there is a message to show.
     */
    protected var forceHidden = false
    /** Set for panels on small surfaces (the wallpaper); the full panel is the default. */
    protected var compactMode = false
    /**
     * Given to the Tracker as its callback; it flushes pending tasks with loading off, but only if
     * the watcher currently has an error.
     */
    private val errorCallback: () -> Unit = { checkTaskError() }
    protected val tracker = Tracker(errorCallback)
    private val progressBar: SimpleProgressIndicator
    private val retryButton: RsButton
    private val startListener: (TaskEvent) -> Unit
    private val progressListener: EventListener<Event>
    private val errorListener: EventListener<TaskEvent>
    private val finishListener: EventListener<TaskEvent>
    private val landscapeListener: (LandscapeSwitchEvent) -> Unit
    private val messageLabel: RsButton
    private val retryHandler: EventListener<RsButton>

    /**
     * A retry restarts the tracker and flushes the landscape's pending tasks with loading on, then
     * redraws.
     */
    init {
        this.retryHandler = object : EventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                tracker.start()
                setLoadingState(true)
            }
        }

        name = "landscapePanel"
        var stage = checkNotNull(landscapeNest.stage)
        var touchSystem = stage.touchSystem
        var e = touchSystem.scale
        val screen = checkNotNull(touchSystem.rootScreen)
        // The message label takes no input and stays hidden until updateView finds an error or a
        // running load.
        var b = RsButton().apply {
            name = "RsButtonTransparent"
            alphaKey = "alpha"
            colorKey = "color"
            isInteractive = false
            init()
            getOrCreateLabel().style = screen.smallFontStyle
            isVisible = false
        }
        val container = checkNotNull(getContent())
        container.addChild(b)
        messageLabel = b
        val progressBar = SimpleProgressIndicator()
        this.progressBar = progressBar
        progressBar.setProgressColor(0xffffff)
        progressBar.setBackgroundColor(0xffffff)
        progressBar.setProgressAlpha(0.8f)
        progressBar.setBackgroundAlpha(0.2f)
        // The bar height scales with the touch scale, for example 8 * 2 = 16 at scale 2.
        progressBar.height = 8 * e
        container.addChild(progressBar)
        retryButton = RsButton().apply {
            name = "RsButtonTransparent"
            alphaKey = "alpha"
            colorKey = "color"
            init()
            getOrCreateLabel().style = screen.smallFontStyle
            getOrCreateLabel().text = Localizer.translate("Retry")
            iconAlign = 2
            if (Device.isMobile()) {
                setFocusEnabled(true)
            }
            setMotionAllowed(true)
            onClick.add(retryHandler)
            pendingTextSkin = WeatherStage.instance.textureRepo["reload"]
            pivotX = 0 * e
            pivotY = 0 * e
            contentWidth = 44 * e
            contentHeight = 44 * e

            isVisible = false
        }
        container.addChild(retryButton)
        // The stage name in the label tells apart trackers of panels on different stages.
        tracker.label = "LandscapePanel, stage=${stage.name}"

        // The start signal stops an active tracker and redraws.
        startListener =  { onContentFinished(it) }

        progressListener =  object : EventListener<Event> {
            override fun onEvent(value: Event) {
                val watcher = landscape.contentWatcher
                // With 0 of 0 units the ratio is NaN and is shown as 0; with 3 of 4 units the bar
                // is set to 75.
                val p = watcher.units.toFloat() / watcher.totalUnits
                progressBar.setProgress((if (java.lang.Float.isNaN(p)) 0.0f else p) * 100)
            }
        }


        // Updates the network callback first so it matches the new error state. An error without
        // an errorEvent is treated as a broken invariant and throws. The tracker is shown only
        // when online and not already active.
        errorListener =  object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                updateConnectionListener()
                val watcher = landscape.contentWatcher
                if (watcher.error != null) {
                    val errorEvent = watcher.errorEvent
                    if (errorEvent == null) {
                        throw IllegalStateException("contentTask.getErrorEvent() is null, error=${watcher.error}, contentTask.isFinished()=${watcher.isFinished}")
                    }
                    if (NetworkMonitor.isConnected() && !tracker.isActive()) {
                        tracker.show()
                    }
                }
                updateView()
            }
        }


        finishListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                updateConnectionListener()
                val watcher = landscape.contentWatcher
                // Asserts the finish signal arrives on the panel's thread before any view state is
                // touched.
                this@LandscapePanel.threadController.checkThread()
                tracker.start()

                if (connectionListening) {
                    connectionListening = false
                    NetworkMonitor.onChange.remove(::onConnectionChange)
                }
                // A cancelled load leaves the view as it was; only a real finish redraws.
                if (watcher.isCancelled) {
                    return
                }
                updateView()
            }
        }


        landscapeListener = { onLandscapeChanged(it) }
    }

    /**
     * Watcher listeners are removed in doStageRemoved; disposal only stops the tracker and the
     * network callback.
     */
    override fun doDispose() {
        tracker.dispose()
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.onChange.remove(::onConnectionChange)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The nest may have switched landscapes while the panel was off stage, so the watcher is
        // read again before subscribing.
        landscape = nest.landscape
        updateConnectionListener()
        val watcher = landscape.contentWatcher
        val rsError = watcher.error
        if (rsError != null) {
            // An error on a running task triggers a retry. An error on a stopped task should not
            // happen, so it is only logged.
            if (watcher.isRunning) {
                setLoadingState(true)
            } else {
                Log.error(IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=${rsError}"))
            }
        }

        nest.onChange.add(landscapeListener)
        watcher.onStartSignal.add(startListener)
        watcher.onProgressSignal.add(progressListener)
        watcher.onErrorSignal.add(errorListener)
        watcher.onFinishSignal.add(finishListener)

        // Starts hidden, so updateView shows the panel only if there is a message.
        this.isVisible = false
        updateView()
    }

    /**
     * Mirrors doStageAdded: it unsubscribes from the same watcher and drops the network callback.
     * Any pending landscape tasks are flushed before the panel goes away.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        nest.onChange.remove(landscapeListener)
        val contentTask = landscape.contentWatcher
        contentTask.onStartSignal.remove(startListener)
        contentTask.onProgressSignal.remove(progressListener)
        contentTask.onErrorSignal.remove(errorListener)
        contentTask.onFinishSignal.remove(finishListener)
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.onChange.remove(::onConnectionChange)
        }
        if (landscape.hasPendingTasks()) {
            landscape.flushPendingTasks(false, true)
        }
    }

    /**
     * The flag is passed as the second argument of flushPendingTasks, and the view is redrawn
     * afterwards.
     */
    private fun setLoadingState(on: Boolean) {
        landscape.flushPendingTasks(true, on)
        updateView()
    }

    /**
     * An error gives a message, for example Landscape "Forest" on one line and the translated
     * error on the next, or Landscape "Forest" Error if the error has no message. A running load
     * gives "Loading landscape...", and otherwise there is no message. The progress bar shows only
     * while running without an error, the retry button only with an error, and the panel only with
     * a message and without forceHidden.
     */
    private fun updateView() {
        val watcher = landscape.contentWatcher
        // The displayed name comes from the nest's current landscape
        val currentLandscape = nest.landscape
        val stage = checkNotNull(nest.stage)
        var touchSystem = stage.touchSystem
        var e = touchSystem.scale
        // Keeps the label inside the screen; for example, a 1080 px screen at scale 2 gives 1080 -
        // 40 = 1040.
        checkNotNull(messageLabel.label).maxWidth = Device.screenWidth() - 20 * e
        var rsError = watcher.error
        val landscapeName = currentLandscape.info?.manifest?.name
        val showMessage: Boolean = if (rsError != null) {
            var message = Localizer.translate("Landscape")
            if (landscapeName != null) {
                message += " \"${Localizer.translate(landscapeName)}\""
            }
            val errorMessage = rsError.message
            message =
                if (errorMessage != null) {
                    """
                    $message
                    ${Localizer.translate(errorMessage)}
                    """.trimIndent()
                }
                else {
                    message + " " + Localizer.translate("Error")
                }

            messageLabel.text = message
            true
        }
        else if (watcher.isRunning) {
            val message = Localizer.translate("Loading landscape...")
            messageLabel.text = message
            true
        }
        else {
            false
        }
        messageLabel.isVisible = showMessage
        val showProgress = watcher.isRunning && rsError == null
        progressBar.isVisible = showProgress
        val progress = watcher.units.toFloat() / watcher.totalUnits
        progressBar.setProgress((if (java.lang.Float.isNaN(progress)) 0.0f else progress) * 100)
        val showButton = rsError != null
        // An error without an errorEvent throws in debug builds; in other builds it is logged with
        // the error's stack trace and a limited log.
        if (rsError != null && watcher.errorEvent == null) {
            val isFinished = watcher.isFinished
            val stackTrace = rsError.formatStackTrace()
            val log = MpLogger.buildLimitedLog()
            val message = """
                    error=$rsError, contentTask.isFinished()=$isFinished, landscape=$landscape, error.constructionStack...
                    $stackTrace
                    log...
                    $log
                    """.trimIndent()
            if (DebugFlags.isDebug) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, ${message}")
            }
            DebugFlags.log("LandscapePanel, contentTask.getErrorEvent() is null", message)
        }
        retryButton.isVisible = showButton
        this.isVisible = !forceHidden && showMessage
        // Invalidating and then validating lays out the changed visibilities right away.
        invalidate()
        validate()
    }

    /**
     * Keeps the network callback registered exactly while the watcher has an error, using
     * connectionListening to avoid a double add or remove.
     */
    private fun updateConnectionListener() {
        val hasError = landscape.contentWatcher.error != null
        if (hasError) {
            if (!connectionListening) {
                connectionListening = true
                NetworkMonitor.onChange.add(::onConnectionChange)
            }
        } else if (connectionListening) {
            connectionListening = false
            NetworkMonitor.onChange.remove(::onConnectionChange)
        }
    }

    /**
     * Ignores changes to a disconnected state. On reconnect the callback removes itself first, so
     * one reconnect gives one retry, which is posted to the stage's thread controller.
     */
    private fun onConnectionChange(e: Any?) {
        if (!NetworkMonitor.isConnected()) return
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.onChange.remove(::onConnectionChange)
        }
        checkNotNull(stage).threadController.post { setLoadingState(true) }
    }

    private fun checkTaskError() {
        if (landscape.contentWatcher.error != null) {
            setLoadingState(false)
        }
    }

    private fun onContentFinished(e: TaskEvent) {
        if (tracker.isActive()) {
            tracker.stop()
        }
        updateView()
    }

    /**
     * Moves all four listeners from the old watcher to the new one, and flushes the old
     * landscape's pending tasks as on stage removal. The switch event must carry a new landscape.
     * If that landscape already has an error, a retry starts at once.
     */
    private fun onLandscapeChanged(e: LandscapeSwitchEvent) {
        val previous = e.oldLandscape
        if (previous != null) {
            val contentTask = previous.contentWatcher
            contentTask.onStartSignal.remove(startListener)
            contentTask.onProgressSignal.remove(progressListener)
            contentTask.onErrorSignal.remove(errorListener)
            contentTask.onFinishSignal.remove(finishListener)
            if (previous.hasPendingTasks()) {
                previous.flushPendingTasks(false, true)
            }
        }
        val watcher = checkNotNull(e.newLandscape).contentWatcher
        watcher.onStartSignal.add(startListener)
        watcher.onProgressSignal.add(progressListener)
        watcher.onErrorSignal.add(errorListener)
        watcher.onFinishSignal.add(finishListener)
        // Assigned only after subscribing, so until this line the other methods still see the old
        // landscape.
        landscape = checkNotNull(e.newLandscape)

        tracker.start()

        if (watcher.error != null) {
            this.setLoadingState(true)
        }
        updateView()
    }

    companion object {
        /**
         * Padding scales with the touch scale and spacing does not; at scale 2 the padding is 8
         * and the spacing stays 5.
         */
        private fun buildLayout(stage: RenderStage): ColumnLayout {
            var e = stage.touchSystem.scale
            val column = ColumnLayout()
            column.padding = 4 * e
            column.spacing = 5
            return column
        }
    }
}
