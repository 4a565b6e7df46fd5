/*
 * Hosts one landscape at a time inside a layout box. It starts with a lazily built empty landscape
 * bound to the shared context and swaps landscapes through setLandscape, which unhooks, detaches
 * and disposes the old one before adding, sizing and hooking the new one. Layout happens in
 * onContentInvalidated, which attaches the landscape on the first visible pass with a known size
 * and sets its initial transform, animated or not. applyCurrentTransform takes the user's pan and
 * zoom and, by mode, writes it on the main thread either as a transform in the landscape info or
 * as a pivot and size in metres in the manifest. Info changes to all or manifest parts come back
 * through the delta listener as a relayout.
 */
package app.landscape2

import app.skin.LayoutBox
import empty.EmptyLandscape
import geometry.Point2
import id.LandscapeContext
import logging.Log
import rs.core.event.BooleanSignal
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.PointF
import rs.lib.mp.pixi.RsKeyEvent
import app.thread.Clock
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeView2(val context: LandscapeContext) : LayoutBox() {
    /**
     * True between start and stop. While it is set, setLandscape resumes an incoming landscape and
     * marks an outgoing attached one active.
     */
    private var appearing = false
    private var loaded = false
    @JvmField
    var onChange = BooleanSignal()
    private var contentChangeEvent = EventSignal()
    /**
     * Passed to each landscape as viewportHeightOverride. It stays -1 until setSizeMode changes
     * it.
     */
    private var sizeMode: Int = -1
    /**
     * Chooses in applyCurrentTransform where the user transform is stored: "info" or "manifest".
     * Any other value stores nothing.
     */
    private var mode = "info"
    private var transformEnabled = true
    /**
     * Built on first use and bound to this view's context. It is the fallback landscape, and
     * setLandscape never disposes it, so doDispose disposes it at the end.
     */
    val emptyLandscape: EmptyLandscape by lazy { EmptyLandscape().also { it.bindContext(this.context) } }

    @get:JvmName("landscapeValue")
    var landscape: Landscape = emptyLandscape
        private set

    fun getLandscape(): Landscape = landscape
    val stageState = LandscapeNestTouchController(this)


    fun start() {
        // Guarded so a repeated call only logs a warning instead of resuming the landscape twice.
        if (appearing) {
            Log.warning("Already appearing")
            return
        }
        appearing = true
        landscape.resume()
    }

    private val drawer = LandscapeDrawer()

    /** The panel that slides over the landscape. */
    fun panel(): LandscapeDrawer = drawer

    fun resetLandscape() {
        setLandscape(emptyLandscape)
    }

    fun stop() {
        if (!appearing) {
            Log.warning("Already disappeared")
            return
        }
        appearing = false
        landscape.markActive()
    }

    fun getMode(): String {
        return mode
    }

    fun getContentChangeEvent(): EventSignal {
        return contentChangeEvent
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    fun applyCurrentTransform() {
        val stage = requireStage()
        // A stage with width below height gives orientation 1; wider and square stages give 2.
        // onContentInvalidated uses the same rule, but with this box's size.
        val orientation = if (stage.width < stage.height) 1 else 2
        val landscapeView = this.landscape.landscapeView
        val transform = landscapeView.getUserTransform()
        // Without a user transform, nothing is written in either mode.
        if (transform != null) {
            if (this.mode == "info") {
                this.applyInfoTransform(orientation, transform)
                
            } else if (this.mode == "manifest") {
                this.applyManifestTransform(orientation, transform)
            }
        }
    }

    fun applyInfoTransform(orientation: Int, transform: yo.lib.mp.model.landscape.LandscapeTransform?) {
        val info = this.landscape.requireInfo()
        if (!info.isMainInfoAvailable) {
            return
        }
        val mainInfo = info.mainInfo
        // mainInfo and the transform are captured now and written later on the main thread.
        Clock.mainThread.post {
            applyTransform(mainInfo, orientation, transform)
        }
    }

    fun applyManifestTransform(orientation: Int, transform: yo.lib.mp.model.landscape.LandscapeTransform) {
        val landscapeView = this.landscape.landscapeView
        val info = this.landscape.info ?: throw IllegalStateException("Required value was null.")
        if (!info.isMainInfoAvailable) {
            return
        }
        val mainInfo = info.mainInfo
        val meterPx = landscapeView.getPixelsPerMeter()

        // Converts pan and zoom into metres. Example: landscapeWidth 1000, pan x 200, scale 2 and
        // 10 px per metre give (500 - 100) / 10 = 40 m from the left. landscapeHeight 800 and pan
        // y 400 give (800 - 200) / 10 = 60 m from the bottom.
        val undisclosedLeftMeters = (landscapeView.landscapeWidth / 2.0f - transform.pan.values[0] / transform.scale) / meterPx
        val undisclosedBottomMeters = (landscapeView.landscapeHeight - transform.pan.values[1] / transform.scale) / meterPx
        // This box's width over the zoomed landscape width. A 1000 px box over 1000 px at scale 2
        // gives 0.5, so the shown part is 1000 / 10 * 0.5 = 50 m wide and 800 / 10 * 0.5 = 40 m
        // high.
        val scale = this.width / (landscapeView.landscapeWidth * transform.scale)
        val undisclosedWidthMeters = landscapeView.landscapeWidth / meterPx * scale
        val undisclosedHeightMeters = landscapeView.landscapeHeight / meterPx * scale
        Clock.mainThread.post {
            applyManifestLayout(mainInfo, orientation, undisclosedLeftMeters, undisclosedBottomMeters, undisclosedWidthMeters, undisclosedHeightMeters)
        }
    }

    fun setMode(value: String) {
        if (this.mode == value) {
            return
        }
        this.mode = value
        // Listeners get no payload and must read getMode themselves.
        this.contentChangeEvent.dispatch()
    }

    fun setLandscape(newLandscape: Landscape) {
        if (newLandscape == landscape) {
            return
        }
        val oldLandscape = landscape
        // The delta listener is unhooked first, so the old landscape's info can no longer trigger
        // a relayout of this view.
        oldLandscape.requireInfo().onChange.remove(deltaListener)
        if (oldLandscape.isAttached()) {
            if (appearing) oldLandscape.markActive()
            oldLandscape.detach()
        }
        // The empty landscape is kept for reuse, so only other landscapes are disposed here.
        if (oldLandscape != emptyLandscape) {
            oldLandscape.dispose()
        }
        if (oldLandscape.parent === this) removeChild(oldLandscape)
        // Sizing is skipped while this box has no layout size yet; onContentInvalidated sets the
        // size on a later valid pass.
        if (this.width.isNaN() || this.height.isNaN()) {
            // ignore
        }else{
            newLandscape.setViewportSize(this.width.toInt(), this.height.toInt())
            newLandscape.viewportHeightOverride = sizeMode
        }

        // The event records both landscapes and is dispatched through onChange only after the
        // swap, so listeners find the new landscape already in place.
        var event = LandscapeSwitchEvent()
        event.oldLandscape = oldLandscape
        event.newLandscape = newLandscape

        landscape = newLandscape
        if (appearing) {
            newLandscape.resume()
        }

        this.addChild(newLandscape)

        // Play follows this box's active state, as onActiveChanged does later.
        newLandscape.setPlay(this.isActive)
        newLandscape.requireInfo().onChange.add(deltaListener)
        // Off stage, the relayout waits for onOnStageVisibleChanged, which invalidates once the
        // view is visible.
        if (isOnStageVisible) {
            this.invalidate()
            this.validate()
        }

        onChange.dispatch(event)
    }

    /** A locked view keeps no transform of its own (no pan or zoom); unlocking allows it again. */
    fun setLocked(locked: Boolean) {
        setTransformEnabled(!locked)
    }

    fun setTransformEnabled(enabled: Boolean) {
        if (this.transformEnabled == enabled) {
            return
        }
        this.transformEnabled = enabled
        // Disabling clears the current transform. Enabling does not restore it; it only lets the
        // next attach in onContentInvalidated set one.
        if (!enabled) {
            this.landscape.landscapeView.setTransform(null)
        }
        this.invalidate()
    }

    fun setSizeMode(newSizeMode: Int) {
        if (this.sizeMode == newSizeMode) {
            return
        }
        this.sizeMode = newSizeMode
        this.landscape.viewportHeightOverride = sizeMode

        this.invalidate()
    }

    /**
     * Play is stopped and the landscape detached before children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        // Play is stopped on the context first, so nothing runs while the landscape is detached.
        context.setPlay(false)
        if (landscape.isAttached()) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doDispose() {
        landscape.dispose()
        context.dispose()

        // landscape may itself be the empty landscape, already disposed above, so this check keeps
        // it from being disposed twice.
        if (!emptyLandscape.isDisposed) {
            emptyLandscape.dispose()
        }
        stageState.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Registered here and removed in doStageRemoved, so onKey receives events only while the
        // view is on stage.
        this.context.stage.resizeEvents.add(this::onKey)
        this.addChild(landscape)
        this.invalidate()
        stageState.attach()
    }

    override fun doStageRemoved() {
        if (!stageState.isDisposed) {
            stageState.detach()
        }
        this.context.stage.resizeEvents.remove(this::onKey)
        // Only an attached landscape is detached and removed as a child. doStageAdded adds it
        // back, and onContentInvalidated attaches it again.
        if (landscape.isAttached()) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    private fun onKey(key: RsKeyEvent) {
        // Key 44 toggles playback, anything else goes to the landscape
        if (key.keyCode == 44 && key.modifiers == 0) {
            isPlay = !isPlay
            // The event is consumed, so the landscape never receives it.
            key.consumed = true
            return
        }

        this.landscape.handleInput(key)
    }

    /**
     * Set layout to landscape info.
     */
    private fun applyTransform(info: LandscapeInfo, orientation: Int, transform: LandscapeTransform?) {
        val orientationInfo = info.getOrientationInfo(orientation)
        // A null transform clears the stored one. Otherwise the existing transform object is
        // reused through assign and is created only if the orientation has none.
        if (transform == null) {
            orientationInfo.transform = null
        } else {
            var transform2 = orientationInfo.transform

            if (transform2 == null) {
                transform2 = LandscapeTransform()
                orientationInfo.transform = transform2
            }
            transform2.assign(transform)
        }
        // The info and then the whole info collection are applied, so the new transform is taken
        // up.
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }

    private fun applyManifestLayout(info: LandscapeInfo, orientation: Int, undisclosedLeftMeters: Float, undisclosedBottomMeters: Float, undisclosedWidthMeters: Float, undisclosedHeightMeters: Float) {
        val manifest = info.manifest
        manifest.modifySealed {
            this.updateManifestOrientation(manifest, orientation, undisclosedLeftMeters, undisclosedBottomMeters, undisclosedWidthMeters, undisclosedHeightMeters)
        }
        // Marking the manifest part of the delta lets the delta listener respond to this apply
        // with a relayout.
        info.requestDelta().manifest = true
        info.apply()
    }

    private fun updateManifestOrientation(manifest: LandscapeManifest, orientation: Int, undisclosedLeftMeters: Float, undisclosedBottomMeters: Float, undisclosedWidthMeters: Float, undisclosedHeightMeters: Float) {
        var orientationInfo = manifest.getOrientationInfo(orientation)
        // A missing orientation entry is created with pivot 0,0 and size 100 by 100, then
        // overwritten right away by the computed values.
        if (orientationInfo == null) {
            orientationInfo = LandscapeManifest.OrientationInfo()
            orientationInfo.pivot = Point2(0.0f, 0.0f)
            orientationInfo.undisclosedSize = PointF(100.0f, 100.0f)
            manifest.setOrientationInfo(orientation, orientationInfo)
        }
        orientationInfo.pivot.values[0] = undisclosedLeftMeters
        orientationInfo.pivot.values[1] = undisclosedBottomMeters
        orientationInfo.undisclosedSize.x = undisclosedWidthMeters
        orientationInfo.undisclosedSize.y = undisclosedHeightMeters
    }

    override fun onActiveChanged(active: Boolean) {
        this.context.setPlay(active)
        this.landscape.setPlay(active)
    }

    override fun onOnStageVisibleChanged(visible: Boolean) {
        if (visible) {
            this.invalidate()
        }
    }

    override fun onContentInvalidated() {
        val orientation = if (this.width < this.height) 1 else 2
        val landscapeView = this.landscape.landscapeView
        val info = this.landscape.requireInfo()
        val orientationInfo = info.getOrientationInfo(orientation)
        // Layout runs only while the view is visible on stage, with a known size and a live
        // landscape; otherwise the pass does nothing.
        if (!(!isOnStageVisible || width.isNaN() || height.isNaN() || landscape.isDisposed)) {
            landscape.setViewportSize(this.width.toInt(), this.height.toInt())
            landscape.viewportHeightOverride = sizeMode

            val transform = orientationInfo.transform
            // The transform is set only when the landscape gets attached, so later passes keep the
            // user's current pan and zoom.
            if (!landscape.isAttached()) {
                landscape.attach()
                if (this.transformEnabled) {
                    if (!this.context.isStaticMode && landscapeView.isAnimationAllowed) {
                        // Start slightly zoomed in, then animate to the target transform
                        val defaultTransform = transform ?: landscapeView.createDefaultTransform()
                        // A copy is zoomed, so the target stays unchanged: a target scale of 2
                        // starts at 2.1 and animates back to 2. The !! requires the transform to
                        // carry a scale.
                        val fromTransform = LandscapeTransform(defaultTransform)
                        val scale: Float = 1.05f
                        fromTransform.scale = fromTransform.scale!! * scale
                        landscapeView.setTransform(fromTransform)
                        landscapeView.animateTransform(defaultTransform, 0.000625f, null)
                    } else {
                        // In static mode, or when animation is not allowed, the stored transform
                        // is set directly, and it may be null.
                        landscapeView.setTransform(transform)
                    }
                }
                landscape.refreshParts()
            }

            // Runs on every valid pass, whether or not the landscape was just attached.
            landscape.resetInteraction()
        }
    }

    private val deltaListener = LandscapeDeltaListener()
    private inner class LandscapeDeltaListener : EventListener<rs.core.event.Event> {
        override fun onEvent(value: rs.core.event.Event) {
            val data = (value as DataEvent).data as LandscapeInfoDelta
            // Deltas that touch neither everything nor the manifest are ignored. Any other delta
            // forces an immediate invalidate and validate.
            if (!data.all && !data.manifest) {
                return
            }
            this@LandscapeView2.invalidate()
            this@LandscapeView2.validate()
        }
    }

    companion object {
    }

    /** The lowest y of the view not covered by the HUD's bottom bars. */
    var bottomLimit = 0
        private set

    fun setBottomLimit(value: Int) {
        bottomLimit = value
    }
}
