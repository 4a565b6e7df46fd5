/*
 * Binds a landscape to the nest view and keeps it in step with user options and parallax tilt
 * while the controller runs. start installs the landscape in the nest and subscribes to nest
 * switches and to the landscape's size signal. It also posts the options and parallax listener
 * hookups to the main thread, and stop undoes these subscriptions. Option changes flow through
 * applyOptions, which reads remote config and core options on the calling thread and hands the
 * results to the nest's thread controller. Each landscape that becomes current gets
 * onLandscapeAttached and an open-counter increment, and the one it replaces gets
 * onLandscapeDetached.
 */
package app.landscape2

import logging.Log
import id.LandscapeContext
import action.Action
import app.thread.Clock
import debug.DebugFlags
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import overlay.LandscapeOverlay
import yo.core.options.CoreOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Subclasses must supply prepareParallax and may override landscapeView, createLoadTask and the
 * attach and detach hooks; without a landscapeView the parallax listener is never attached.
 */
abstract class LandscapeController(
    val nest: LandscapeView2,
    val context: LandscapeContext
) {
    /**
     * The landscape whose size signal this controller is subscribed to; null before start and
     * again after stop.
     */
    private var landscape: Landscape? = null
    /**
     * Set by start; until then pause and resume only adjust the counter, and stop removes nest and
     * option listeners only when this is set.
     */
    private var started = false
    /**
     * Play is on only while this is 0; pause and resume each move it by one in opposite
     * directions, so their calls must balance to get back to 0.
     */
    private var pauseCount = 0
    /**
     * Checked by callbacks already queued on the main thread, so work posted before stop is
     * dropped once stop has run.
     */
    protected var stopped = false
    val callbacks = LandscapeFactoryHolder()

    private val landscapeListener = LandscapeChangeListener(this)

    /**
     * Takes the view from the nest's current landscape and skips the tilt while that view has zero
     * width or its sky is auto-masked.
     */
    private fun setParallaxOffset(x: Float, y: Float) {
        val landscapeView = nest.landscape.landscapeView
        if ((landscapeView.landscapeWidth == 0) || landscapeView.isSkyAutoMasked()) return
        landscapeView.setTiltAngles(x, y)
    }

    /**
     * Re-applies options on every options change, and ignores events that arrive after stop.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (stopped) return
            onOptionsChanged(this@LandscapeController)
        }
    }

    /**
     * Fired on landscapeView changes; the parallax update is posted to the engine's thread
     * controller instead of running on the firing thread.
     */
    private val threadListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            nest.context.engine.threadController.post {
                onParallaxTick(this@LandscapeController)
            }
        }
    }

    /**
     * Runs when the nest switches landscapes, moving the size subscription and attach hooks to the
     * new one.
     */
    private val nestListener = { event: LandscapeSwitchEvent ->
        onLandscapeChanged(this, event)
    }


    protected open fun onLandscapeAttached(landscape: Landscape) {
    }

    protected open fun onLandscapeDetached(oldLandscape: Landscape) {
    }

    /**
     * Overlay whose parallax manager supplies the tilt angles; updateParallaxOffset requires it to
     * be non-null.
     */
    protected open val landscapeView: LandscapeOverlay? = null

    protected abstract fun prepareParallax()

    /** What loads the landscape's view, for a controller that preloads it; null for none. */
    protected open fun createLoadTask(): loading.LoadTask? = null

    private fun updatePlayState() {
        nest.isPlay = (pauseCount == 0 && !DebugFlags.isPlayDisabled)
    }

    /**
     * With parallax disabled the tilt is reset to zero; otherwise the manager's angles (index 0 as
     * x, index 1 as y) are applied only while playing, so a paused nest keeps its last tilt.
     */
    private fun updateParallaxOffset() {
        val landscapeView = requireNotNull(landscapeView)
        val parallaxManager = landscapeView.parallaxManager
        if (!nest.context.isParallaxEnabled()) {
            setParallaxOffset(0.0f, 0.0f)
            return
        }
        if (!nest.isPlay) return
        setParallaxOffset(parallaxManager.tiltAngles[0], parallaxManager.tiltAngles[1])
    }

    /**
     * The counter changes even before start, so the play state computed in start includes earlier
     * calls.
     */
    fun pause() {
        pauseCount--
        if (!started) return
        nest.threadController.checkThread()
        updatePlayState()
    }

    fun resume() {
        pauseCount++
        if (!started) return
        updatePlayState()
    }


    /**
     * Requires the engine stage and its touch system's root screen, whose font styles are copied
     * into the context first. The nest must receive the landscape before the field is read back
     * from it, because loadLandscapeInfo requires that field to be set.
     */
    open fun start(landscape: Landscape) {
        started = true
        val touchSystem = requireNotNull(context.engine.stage).touchSystem
        val model = requireNotNull(touchSystem.rootScreen)
        context.mediumFontStyle = model.mediumFontStyle
        context.smallFontStyle = model.smallFontStyle
        nest.setLandscape(landscape)
        nest.onChange.add(nestListener)
        updatePlayState()
        // Both hookups are deferred to the main thread; stop posts its thread-listener removal to
        // the same queue, and attachOptionsListener checks stopped itself.
        Clock.mainThread.post { attachThreadListener(this) }
        Clock.mainThread.post { attachOptionsListener(this) }
        this.landscape = nest.landscape
        this.landscape?.sizeChangeSignal?.add(landscapeListener)
        loadLandscapeInfo()
    }

    /**
     * Works without start as well; then only the landscape cleanup runs. The options listener is
     * removed only if present, because a posted callback adds it and may not have run yet.
     */
    open fun stop() {
        stopped = true
        if (started) {
            nest.onChange.remove(nestListener)
            Clock.mainThread.post { detachThreadListener(this) }
            val model = YoModel
            if (model.options.onChange.has(optionsListener)) model.options.onChange.remove(optionsListener)
        }
        val landscape = landscape
        if (landscape != null) {
            landscape.sizeChangeSignal.remove(landscapeListener)
            onLandscapeDetached(landscape)
            this.landscape = null
        }
    }

    /**
     * Runs onLandscapeAttached for the current landscape, then posts an open-counter increment
     * keyed by the info id of the nest's landscape.
     */
    private fun loadLandscapeInfo() {
        val landscape = requireNotNull(landscape)
        onLandscapeAttached(landscape)
        val landscapeId: String = nest.landscape.requireInfo().id
        val controller = this
        Clock.mainThread.post { incrementOpenCounter(controller, landscapeId) }
    }

    /**
     * Values are read here and captured into the posted action, so the nest context changes only
     * on its thread controller. Magic parallax comes straight from core options, while plain
     * parallax needs both the remote flag and the core option: a remote value of false with the
     * option on gives false.
     */
    private fun applyOptions() {
        val remoteConfig = YoModel.remoteConfig
        val options = CoreOptions
        val magicParallaxIsEnabled = options.magicParallax.isEnabled
        var parallaxConfigured = remoteConfig.getBoolean("photo_landscape_magic_parallax")
        var parallaxEnabled = parallaxConfigured && options.parallax.isEnabled
        val medMaskPercent = remoteConfig.getLongParameter("med_mask_percent")
        // Called synchronously, before the new settings are posted to the thread controller.
        prepareParallax()
        nest.threadController.post((object : Action {
            override fun run() {
                val context = nest.context
                context.setMagicParallaxEnabled(magicParallaxIsEnabled)
                context.setParallaxEnabled(parallaxEnabled)
                context.medMaskPercent = (medMaskPercent)
            }
        })::run)
    }

    companion object {
        fun onOptionsChanged(controller: LandscapeController) {
            controller.applyOptions()
        }
        fun onParallaxTick(controller: LandscapeController) {
            controller.updateParallaxOffset()
        }
        /**
         * Applies the current tilt at once, then follows the overlay's changes; does nothing when
         * there is no landscapeView.
         */
        private fun attachThreadListener(controller: LandscapeController) {
            val viewState = controller.landscapeView ?: return
            controller.updateParallaxOffset()
            viewState.onChange.add(controller.threadListener)
        }

        /**
         * Applies options once before subscribing, so the initial state does not wait for a change
         * event.
         */
        private fun attachOptionsListener(controller: LandscapeController) {
            if (controller.stopped) return
            controller.applyOptions()
            val options = YoModel.options
            options.onChange.add(controller.optionsListener)
        }

        private fun detachThreadListener(controller: LandscapeController) {
            val viewState = controller.landscapeView ?: return
            viewState.onChange.remove(controller.threadListener)
        }

        /**
         * Counts one opening in the stored info and commits it with apply; a missing info entry is
         * logged as severe and skipped instead of thrown.
         */
        private fun incrementOpenCounter(controller: LandscapeController, landscapeId: String) {
            if (controller.stopped) return
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                Log.putString("landscapeId", landscapeId)
                severe("landscapeOpened(), landscapeInfo not found, skipped")
                return
            }
            info.openCounter++
            info.apply()
        }

        private fun onLandscapeNestEvent2(controller: LandscapeController, event: LandscapeNestEvent) {
            val type: String? = null
            log("onLandscapeNestEvent(), e.type=$type")
            when(type) {
                "openAlarmClock" -> {
                    controller.callbacks.factory.invoke()
                }
            }
        }

        /**
         * Repeats stop's cleanup for the old landscape, then subscribes to the nest's new
         * landscape and attaches and counts it. The new landscape is taken from the nest, not from
         * the event.
         */
        private fun onLandscapeChanged(controller: LandscapeController, event: LandscapeSwitchEvent) {
            controller.landscape?.sizeChangeSignal?.remove(controller.landscapeListener)
            controller.landscape?.let { controller.onLandscapeDetached(it) }
            controller.landscape = controller.nest.landscape
            controller.landscape?.sizeChangeSignal?.add(controller.landscapeListener)
            controller.loadLandscapeInfo()
        }

        fun dispatchLandscapeNestEvent(controller: LandscapeController, e: LandscapeNestEvent) {
            onLandscapeNestEvent2(controller, e)
        }
    }

}
