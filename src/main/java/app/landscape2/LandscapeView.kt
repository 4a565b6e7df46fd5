/*
 * Positions a landscape picture and its sky inside the viewport by turning a pan-and-scale
 * transform into the scale and x/y of the landscapeHolder sprite, then sizing the sky model so it
 * ends at the horizon. The transform is the user transform stored on the landscape, or else a
 * cached default built from the manifest's orientation info and the stage size. Pan, zoom,
 * scroll-ratio and setTransform calls write into the user transform, limit it with clampPan, then
 * push it to the sprite. On each tick while the landscape is visible, onTick reapplies the
 * transform, rebuilds it when the layout mode changes, and refreshes child parts. animateTransform
 * eases from the current transform to a target through a clock listener, and tilt angles feed a
 * parallax offset that getPanOffset scales by a distance-dependent factor.
 */
package app.landscape2

import animation.EasingFunction
import projection.Projector
import logging.Log
import geometry.Point2
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import overlay.ViewLayer
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import app.sky.SkyContainer
import app.sky.SkyModel
import time.Clock
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * A landscape part with no parent part that owns the sky layer and the landscape holder; info
 * defaults to the landscape's default view.
 */
open class LandscapeView(landscape: Landscape, info: LandscapeViewInfo = landscape.requireInfo().defaultView):
    LandscapePart(landscape, null) {

    /**
     * Dispatched by notifyTransformChanged after the sprite has moved; panBy and animation frames
     * update the sprite without dispatching it.
     */
    @JvmField
    var transformChangedEvent = Signal<Any?>()
    /**
     * Dispatched from refreshPosition, after the superclass has repositioned this part.
     */
    @JvmField
    var viewChangedEvent = Signal<Any?>()
    /**
     * Added as a child in onInit before landscapeHolder; updateSkyLayer sizes its model.
     */
    @JvmField
    var skyLayer = SkyContainer()
    val viewInfo = info
    /**
     * Its sprite receives the active transform's scale and position; hit tests and the horizon's
     * screen y are measured in its coordinates.
     */
    @JvmField
    val landscapeHolder = LandscapeRenderer()
    /**
     * Created and added once, on the first shallow attach.
     */
    private var overlay: ViewLayer? = null

    /**
     * Polygon consulted by getLandscapeHitWeight; while it is null every point weighs 0.
     */
    private var hitTester: PolygonContainment? = null

    /**
     * Pixel width, set in onInit from the manifest's metre width; -1 means unknown, which makes
     * updateLandscapeTransform return early, createDefaultTransform throw and getCenteredOffset
     * return the viewport width.
     */
    var landscapeWidth: Int = -1
        private set
    var landscapeHeight: Int = -1
        private set
    /**
     * When false, transform updates leave the sky layer alone, and in context mode 4 the default
     * transform covers the whole stage instead of following the pivot.
     */
    private var skyUpdateEnabled: Boolean = true
    /**
     * Returned as pixels per metre; every manifest length in metres is multiplied by it.
     */
    private var density: Float = 1.3333334f
    /**
     * Last layout mode seen by onTick; onShallowAttach resets it to 0 so that any nonzero mode
     * counts as a change on the next tick.
     */
    private var currentOrientation = 0
    private var defaultScale = 1f
    /**
     * Cached and rewritten in place by createDefaultTransform, cleared on a layout-mode change;
     * getOrCreateUserTransform copies it and throws while it is null.
     */
    private var defaultTransform: LandscapeTransform? = null

    /**
     * Private copy of the animation's target; null means the animation heads for the cached
     * default transform.
     */
    private var animationTarget: LandscapeTransform? = null
    private var animating: Boolean = false
    /**
     * Reused instance holding the active transform at the moment an animation starts.
     */
    private val startTransform = LandscapeTransform()
    private val easingFunction = EasingFunction()
    private var animationProgress: Float = 0f
    /**
     * A rate, not a length: each frame adds deltaMs times this to the progress, so with 0.001 a
     * full animation takes 1000 ms.
     */
    private var animationDuration = 0.001f
    private var animationEndCallback: (() -> Unit)? = null

    /**
     * NaN means no scroll position; otherwise the horizontal pan is (0.5 - ratio) * maxPan * 2, so
     * 0.5 centres the picture, 0 gives +maxPan and 1 gives -maxPan.
     */
    private var xPanRatio: Float = Float.NaN
    /**
     * Reported as user pan enabled; when true, onTick drops a user transform whose scaled width is
     * narrower than the viewport.
     */
    private var discardStaleTransform = true
    private var skyMaskEnabled: Boolean = false
    /**
     * Added to both the distance and the sea level in computeAnimationScale.
     */
    private var horizonSmoothing: Float = 1f
    private var horizonDistance: Float = 500f

    /**
     * Returned by getPanOffset and overwritten on every call, so a caller must use the result
     * before calling again.
     */
    private val scratchPoint = Point2()
    /**
     * Parallax reach in metres (x, y); it widens the vertical pan limits, narrows the horizontal
     * ones and raises the minimum zoom.
     */
    private val parallaxRange: Point2 = Point2(40f, 10f)
    /**
     * Last tilt angles, in radians, given to setTiltAngles.
     */
    private val tiltAngles: Point2 = Point2(0f, 0f)
    /**
     * Null until the first setTiltAngles call; while null, getPanOffset yields no parallax shift.
     */
    private var parallaxOffset: Point2? = null

    /**
     * Disposed in onDispose if it has been set.
     */
    private var overlayEffect: Projector? = null

    /** The user's current pan of the view (x, y). */
    val viewVector: Point2
        get() = getOrCreateUserTransform().pan

    /** Whether the view may animate its transform when the landscape opens. */
    var isAnimationAllowed = true

    init {
        name = "landscapeView"
    }

    // Stops a running animation; without an animation target the user transform is reset.
    private fun cancelAnimation() {
        // Without a running animation it only logs an error and leaves everything unchanged.
        if (!this.animating) {
            Log.error(IllegalStateException("Animation is not in progress"))
            return
        }
        this.endAnimation()
        // A null target means the animation was heading for the default transform, so dropping the
        // user transform lands the view there at once.
        if (this.animationTarget == null) {
            this.setTransform(null)
        }
    }

    /**
     * Throws when the landscape info has no manifest; pan clamping and orientation lookups all go
     * through here.
     */
    private fun getManifest2(): LandscapeManifest {
        return this.viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.")
    }

    private fun getCurrentOrientationInfo(): LandscapeManifest.OrientationInfo? {
        return this.getManifest2().getOrientationInfo(landscape.layoutMode)
    }

    /**
     * Orientation info for layout mode 1, used as the fallback by getPivotY2.
     */
    private fun getDefaultOrientationInfo(): LandscapeManifest.OrientationInfo? {
        return this.getManifest2().getOrientationInfo(1)
    }

    /**
     * Pivot y in metres: the current orientation's, then the mode-1 orientation's, else the full
     * height in metres (the bottom edge); for example 800 px at 2 px per metre gives 400.
     */
    private fun getPivotY2(): Float {
        val info = this.getCurrentOrientationInfo()
        if (info != null) {
            return info.pivot.values[1]
        }
        val defaultInfo = this.getDefaultOrientationInfo()
        if (defaultInfo != null) {
            return defaultInfo.pivot.values[1]
        }
        return this.landscapeHeight / this.getPixelsPerMeter()
    }

    /**
     * Largest horizontal pan from centre: half of the scaled width minus the viewport, less the
     * scaled parallax margin when parallax is on, never below 0. With width 2000, scale 1 and
     * viewport 1000 that is 500; with a 40 m margin at 2 px per metre it is 420.
     */
    private fun getCenteredOffset(scale: Float): Float {
        val sw = landscape.viewportWidth
        if (landscapeWidth == -1) return sw.toFloat()
        val maxX = (if (landscapeWidth != -1) landscapeWidth * scale else sw.toFloat()) - sw.toFloat()
        val leftEdge = maxX / 2
        return max(0f, if (context.isParallaxEnabled()) leftEdge - this.parallaxRange.values[0] * this.getPixelsPerMeter() * scale else leftEdge)
    }

    /**
     * Depth-first: a part that has a sprite but no visible children is repositioned; any other
     * part recurses into its children, each cast to LandscapePart, so a child of another type
     * throws ClassCastException.
     */
    private fun refreshSubtree(part: LandscapePart?) {
        val p = part ?: return
        if (!p.hasVisibleChildren() && p.sprite != null) {
            p.refreshPosition()
            return
        }
        for (i in 0 until p.children.size) {
            this.refreshSubtree(p.children.get(i) as LandscapePart)
        }
    }

    /**
     * The sprite moves before the event fires, so listeners read the new position.
     */
    private fun notifyTransformChanged() {
        this.updateLandscapeTransform()
        this.transformChangedEvent.dispatch()
    }

    /**
     * The animation ends before the callback runs, so a callback that starts a new animation
     * doesn't cancel it or lose its listener.
     */
    private fun finishAnimation() {
        this.endAnimation()
        this.animationEndCallback?.invoke()
    }

    /**
     * Only unregisters the frame listener; the transform stays wherever the last frame left it.
     */
    private fun endAnimation() {
        this.animating = false
        this.context.engine.clock.onTick.remove(frameListener)
    }

    /**
     * Needs a non-NaN ratio and a cached default transform; it keeps the current vertical pan,
     * sets the horizontal pan from the ratio, and lets setPanAndClamp cancel any animation, clamp
     * and notify.
     */
    private fun applyXPanRatio() {
        if (xPanRatio.isNaN()) throw IllegalStateException("myXPanRatio is NaN")
        val t = this.getOrCreateUserTransform()
        val maxPan = getCenteredOffset(t.scale)
        val panX = (0.5f - xPanRatio) * maxPan * 2
        this.setPanAndClamp(panX.toFloat(), t.pan.values[1])
    }

    /**
     * Builds the default only when none is cached; an existing one is returned without being
     * recomputed.
     */
    private fun getDefaultTransform(): LandscapeTransform {
        return this.defaultTransform ?: this.createDefaultTransform()
    }

    /**
     * Sets an absolute pan, so a running animation is cancelled first to keep its next frame from
     * overwriting it.
     */
    private fun setPanAndClamp(x: Float, y: Float) {
        if (this.animating) {
            this.cancelAnimation()
        }
        val t = this.getOrCreateUserTransform()
        t.pan.values[0] = x
        t.pan.values[1] = y
        this.clampPan(t)
        this.notifyTransformChanged()
    }

    /**
     * Limits pan x to ±getCenteredOffset and pan y to a band whose ends are set by the manifest,
     * horizon, pivot and parallax. The lower bound is applied before the upper, so if the bounds
     * cross, the upper one wins.
     */
    private fun clampPan(t: LandscapeTransform) {
        val s = t.scale
        val viewableHeight = this.landscapeHeight * s
        val manifest = this.getManifest2()
        val maxAllowedPanX = getCenteredOffset(s)
        if (t.pan.values[0] < -maxAllowedPanX) {
            t.pan.values[0] = -maxAllowedPanX.toFloat()
        } else if (t.pan.values[0] > maxAllowedPanX) {
            t.pan.values[0] = maxAllowedPanX.toFloat()
        }
        // Only plugin manifests with a yMinPan, and only while MpLogger.rd is false, get a nonzero
        // lower bound, in scaled pixels.
        var topY = if (manifest.type == "plugin" && !manifest.yMinPan.isNaN()  && MpLogger.rd == false)
            manifest.yMinPan * this.getPixelsPerMeter() * s
        else
            0f
        if (context.isParallaxEnabled()) topY += this.parallaxRange.values[1] * getPixelsPerMeter() * s
        if (t.pan.values[1] < topY) {
            t.pan.values[1] = topY
        }
        // By default pan y may reach the scaled part below the horizon: height 1000, horizon 600
        // and scale 1 give 400. yMaxPan replaces this, and a manifest that forbids panning down
        // replaces both with the scaled distance from the pivot to the bottom.
        var maxAllowedAboveWaterY = viewableHeight - this.getHorizonY() * s
        if (!manifest.yMaxPan.isNaN())  {
            maxAllowedAboveWaterY = manifest.yMaxPan * this.getPixelsPerMeter() * s
        }
        if (!manifest.isPanDownAllowed) {
            maxAllowedAboveWaterY = (this.landscapeHeight - this.getPivotY2() * this.getPixelsPerMeter()) * s
        }
        if (context.isParallaxEnabled()) maxAllowedAboveWaterY += this.parallaxRange.values[1] * getPixelsPerMeter() * s
        if (t.pan.values[1] > maxAllowedAboveWaterY) {
            t.pan.values[1] = maxAllowedAboveWaterY
        }
    }

    /**
     * landscapeWidth and landscapeHeight are derived only in onInit, so a later change doesn't
     * resize them.
     */
    open fun setDensity(value: Float) {
        density = value
    }

    /**
     * The overlay is created only once; resetting the orientation makes the next tick rebuild the
     * transform for the current layout mode.
     */
    override fun onShallowAttach() {
        if (overlay == null) {
            val o = ViewLayer()
            this.addChild2(o)
            this.overlay = o
        }
        this.currentOrientation = 0
        this.updateLandscapeTransform()
    }

    /**
     * The value is copied, so later changes to the caller's instance have no effect; null clears
     * the user transform so the default one applies. The copy is stored before it is clamped, so
     * the clamp acts on the stored instance.
     */
    fun setTransform(value: LandscapeTransform?) {
        if (this.animating) {
            this.cancelAnimation()
        }
        if (value == null) {
            this.landscape.transform = null
        } else {
            val t = LandscapeTransform()
            t.pan.copyFrom(value.pan)
            t.scale = value.scale
            this.landscape.transform = t
            this.clampPan(t)
        }
        this.updateLandscapeTransform()
        this.notifyTransformChanged()
    }

    /**
     * A repeated value is ignored; a change resets the landscape's interaction.
     */
    fun setSkyUpdateEnabled(newValue: Boolean) {
        if (skyUpdateEnabled == newValue) return
        skyUpdateEnabled = newValue
        landscape.resetInteraction()
    }

    /**
     * Overrides the pixel width; -1 switches transform updates off.
     */
    fun setLandscapeWidth(value: Int) {
        landscapeWidth = value
    }

    /** Where the landscape is scrolled to, from 0 (one edge) to 1 (the other), as a wallpaper's pages scroll it. */
    fun setScrollPosition(position: Float) = setXPanRatio(position)

    /**
     * The ratio is always stored, but it is applied here only once a default transform is cached;
     * until then onTick applies it.
     */
    fun setXPanRatio(ratio: Float) {
        xPanRatio = ratio
        if (ratio.isNaN() || defaultTransform == null) return
        this.applyXPanRatio()
    }

    /**
     * Clamps the scale between the viewport-filling minimum and 10.5 times that, then moves the
     * pan so the screen point (pX, pY) stays over the same landscape point. Viewport 1000, width
     * 2000 and a 40 m margin at 2 px per metre give a minimum of 1000/1840 ≈ 0.54.
     */
    fun zoomAt(value: Float, pX: Float, pY: Float) {
        var scale = value
        if (this.animating) {
            this.cancelAnimation()
        }
        val t = getOrCreateUserTransform()
        val minAllowedScale = landscape.viewportWidth / (landscapeWidth - parallaxRange.values[0] * getPixelsPerMeter() * 2)
        if (scale < minAllowedScale) {
            scale = minAllowedScale
        }
        val maxAllowedScale = minAllowedScale * 10.5f
        if (scale > maxAllowedScale) {
            scale = maxAllowedScale
        }
        val zoomFactor = scale / t.scale
        t.scale = scale
        // X is measured from the viewport centre: zooming from 1 to 2 at pX 700 in a 1000 px
        // viewport with pan 0 gives pan -200, which keeps that landscape point at 700.
        t.pan.values[0] = t.pan.values[0] - (pX - landscape.viewportWidth / 2f - t.pan.values[0]) * (zoomFactor - 1)
        // Y is measured from the effective height, where updateLandscapeTransform aligns the
        // bottom of the picture.
        t.pan.values[1] = t.pan.values[1] - (zoomFactor - 1) * (pY - landscape.getEffectiveHeight() - t.pan.values[1])
        clampPan(t)
        notifyTransformChanged()
    }

    /**
     * The container is created once and inserted at index 0 of the parent's container; it throws
     * when there is no parent.
     */
    override fun doAttachSprite() {
        var sc = this.container
        if (sc == null) {
            sc = DisplayObjectContainer()
            sc.name = "landscape.view"
            this.defaultSprite = sc
            this.container = sc
        }
        val parentContainer = this.parent?.getContainer() ?: throw IllegalStateException("Required value was null.")
        parentContainer.addChildAt(sc, 0)
        this.sprite = sc
    }

    /**
     * Samples 8 points on a circle of the given radius. A point whose y is greater than the
     * horizon's screen y counts as covered, and others count their hit weight, 0 or 1. It returns
     * the uncovered share, so 3 points past the horizon plus 1 hit give 1 - 4/8 = 0.5.
     */
    protected open fun computeHorizonCoverage(screenX: Float, screenY: Float, radius: Float): Float {
        val horizonScreenY = getHorizonScreenY()
        var coverage = 0f
        val numPoints = 8f
        val step = 1f / numPoints * PI.toFloat() * 2f
        for (i in 0 until numPoints.toInt()) {
            val theta = i * step
            val pt = Point2(sin(theta.toDouble()).toFloat() * radius + screenX, screenY + cos(theta.toDouble()).toFloat() * radius)
            if (pt.values[1] > horizonScreenY) {
                coverage += 1f
            } else {
                coverage += this.getLandscapeHitWeight(pt.values[0], pt.values[1])
            }
        }
        return 1f - coverage / numPoints
    }

    /**
     * Adds to the pan and clamps it, but updates the sprite without dispatching
     * transformChangedEvent.
     */
    fun panBy(dx: Float, dy: Float) {
        if (this.animating) this.cancelAnimation()
        val t = getOrCreateUserTransform()
        t.pan.values[0] = t.pan.values[0] + dx
        t.pan.values[1] = t.pan.values[1] + dy
        this.clampPan(t)
        this.updateLandscapeTransform()
    }

    /**
     * Maps the screen point into the holder's coordinates and returns 1 when the hit tester
     * contains it, otherwise 0, and also 0 when no hit tester is set.
     */
    protected open fun getLandscapeHitWeight(screenX: Float, screenY: Float): Float {
        var pt = Point2(screenX, screenY)
        val sprite = landscapeHolder.sprite ?: throw IllegalStateException("Required value was null.")
        pt = sprite.globalToLocal(pt, pt)
        val panOffset = this.getPanOffset(Float.NaN)
        pt.values[0] = pt.values[0] - panOffset.values[0]
        pt.values[1] = pt.values[1] - panOffset.values[1]
        pt.values[0] = pt.values[0] * 0.75f
        pt.values[1] = pt.values[1] * 0.75f
        hitTester?.let {
            if (it.contains(pt)) {
                return 1f
            }
        }
        return 0f
    }

    /**
     * The event fires after the superclass has repositioned the part.
     */
    override fun refreshPosition() {
        super.refreshPosition()
        this.viewChangedEvent.dispatch()
    }

    /**
     * The sky ends at the horizon's screen y, which is the sprite's y plus the scaled horizon,
     * plus the scaled parallax y when parallax is on. When the size is unknown it ends at the
     * viewport bottom. For example, sprite y -200, horizon 600 and scale 1 give 400.
     */
    protected open fun updateSkyLayer() {
        val sw = landscape.viewportWidth
        val sh = landscape.viewportHeight

        val skyModel = this.getSkyRenderer()
        val landscapeSprite = landscapeHolder.sprite ?: throw IllegalStateException("Required value was null.")
        val scale = landscapeSprite.scale
        var maxY: Float
        if (landscapeWidth == -1 || landscapeHeight == -1) {
            maxY = sh.toFloat()
        } else {
            val dy = getHorizonY() * scale
            maxY = landscapeSprite.y + dy
            val skyOverOcean = parallaxRange.values[1] * getPixelsPerMeter() * scale
            if (context.isParallaxEnabled()) {
                maxY += skyOverOcean
            }
        }

        // A horizon at or above the top of the viewport leaves the sky model untouched.
        if (maxY <= 0) {
            return
        }

        // Sizes are divided by the sky model's scale so the model gets them in its own units.
        val skyScale = skyModel.scale
        skyModel.setSize(sw / skyScale, maxY / skyScale)

        // For auto-masked skies the full height is the viewport height, raised to the sky height
        // when the sky is taller.
        if (this.viewInfo.manifest.wasSkyAutoMasked) {
            skyModel.fullHeight = sh / skyScale
        }
        if (skyModel.height > skyModel.fullHeight
            && this.viewInfo.manifest.wasSkyAutoMasked) {
            skyModel.fullHeight = skyModel.height
        }
        skyModel.maxSize = max(sw, sh) / skyScale

        skyModel.setOffset(0f, 0f)
        skyModel.validate()
    }

    /**
     * Centres the scaled width on the viewport, aligns the scaled bottom with the effective
     * height, then adds the pan; y is rounded up. With viewport 1000, width 2000, scale 0.5 and
     * pan 0, x is 0. It does nothing when the size is unknown or the holder has no sprite.
     */
    protected open fun updateLandscapeTransform() {
        val width = this.landscapeWidth.toFloat()
        val height = this.landscapeHeight.toFloat()
        if (width == -1f) return
        if (height == -1f) return
        val landscapeSprite = this.landscapeHolder.sprite
        val t = if (landscapeSprite != null) this.getActiveTransform() else null
        if (landscapeSprite != null && t != null) {
            landscapeSprite.scale = t.scale
            val dx = landscape.viewportWidth / 2f -  width * t.scale / 2 + t.pan.values[0]
            landscapeSprite.x = dx
            val dy = landscape.getEffectiveHeight() - height * t.scale + t.pan.values[1]
            landscapeSprite.y = ceil(dy.toDouble()).toFloat()
            if (this.skyUpdateEnabled) this.updateSkyLayer()
        }
    }

    /**
     * Stops the animation so its listener is taken off the clock; the end callback is not run.
     */
    override fun onDetach() {
        if (this.animating) this.cancelAnimation()
    }

    /**
     * Returns 1 for NaN, else (distance + smoothing) / (seaLevel + smoothing); with the defaults,
     * sea level 500 gives 1 and sea level 99 gives 501/100 = 5.01, so smaller values give larger
     * parallax shifts.
     */
    fun computeAnimationScale(seaLevelY: Float): Float {
        if (seaLevelY.isNaN()) {
            return 1f
        }
        return (horizonDistance + horizonSmoothing)/(seaLevelY + horizonSmoothing)
    }

    /**
     * Public entry to the overridable computeHorizonCoverage.
     */
    fun getHorizonCoverage(screenX: Float, screenY: Float, radius: Float): Float {
        return this.computeHorizonCoverage(screenX, screenY, radius)
    }

    override fun onDispose() {
        super.onDispose()
        overlayEffect?.dispose()
    }

    /**
     * Converts the manifest's metre size to whole pixels, truncating, and adds the sky layer
     * before the landscape holder.
     */
    override fun onInit() {
        this.landscapeWidth = (this.viewInfo.manifest.width * this.getPixelsPerMeter()).toInt()
        this.landscapeHeight = (this.viewInfo.manifest.height * this.getPixelsPerMeter()).toInt()
        this.addChild2(skyLayer)
        this.addChild2(landscapeHolder)
    }

    /**
     * Never computes: it is null before the first createDefaultTransform and after a layout-mode
     * change.
     */
    fun getCachedDefaultTransform(): LandscapeTransform? {
        return this.defaultTransform
    }

    /**
     * Returns 1 when the holder is detached or the manifest has no horizon level; otherwise maps
     * the truncated pixel horizon through the holder's container to a global y.
     */
    fun getHorizonScreenY(): Float {
        if (!landscapeHolder.attached) {
            return 1f
        }
        val horizonLevel = this.viewInfo.manifest.horizonLevel
        if (horizonLevel == -1) {
            return 1f
        }
        val pt = Point2(0f, (horizonLevel * this.getPixelsPerMeter()).toInt().toFloat())
        return landscapeHolder.getContainer().localToGlobal(pt).values[1]
    }

    fun hasEffectLayer(): Boolean {
        return this.overlayEffect != null
    }

    override fun onTick() {
        val landscape = landscape
        val sw = landscape.viewportWidth
        val sh = landscape.viewportHeight
        if (!landscape.isVisible || sw == -1 || sh == -1) {
            return
        }

        val skyModel = this.getSkyRenderer()
        val d = 66.0
        // The sky content scale is the smaller of 0.15 of the short side and 0.1 of the long side,
        // each divided by 66: 1080×1920 gives min(2.45, 2.91) = 2.45.
        skyModel.contentScale = (min(min(sw, sh) * 0.15 / d, max(sw, sh) * 0.1 / d).toFloat())

        val width = landscapeWidth
        val height = landscapeHeight
        val info = viewInfo.landscapeInfo
        val oi = info.getOrientationInfo(landscape.layoutMode)
        val vt = oi.transform

        // On a layout change the animation stops, the cached default is dropped and the user
        // transform is replaced by a copy of the one stored for that orientation, or null.
        if (currentOrientation != landscape.layoutMode) {
            currentOrientation = landscape.layoutMode
            if (animating) this.cancelAnimation()
            defaultTransform = null
            landscape.transform = if (vt != null) LandscapeTransform(vt) else null
        }

        // In context mode 4 the stored orientation transform is reapplied on every tick.
        if (context.mode == 4) {
            landscape.transform = if (vt != null) LandscapeTransform(vt) else null
        }

        // Without a size only the sky and the child parts are refreshed.
        if (width == -1 || height == -1) {
            if (skyUpdateEnabled) this.updateSkyLayer()
            this.refreshSubtree(this)
            return
        }

        // The default is recomputed every tick, rewriting the cached instance, so
        // getOrCreateUserTransform below always has one to copy.
        var t = this.createDefaultTransform()
        val ut = this.getUserTransform()
        if (ut != null) {
            // A user transform narrower than the screen is discarded and the stored one is cleared.
            if (this.discardStaleTransform && ut.scale * width + 1 < sw) {
                Log.error(RuntimeException("TODO: userTransform is left from the previous photo-landscape selection. userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                landscape.transform = null
                info.getOrientationInfo(landscape.layoutMode).transform = null
                info.invalidateAll()
                val mi = info.mainInfo
                // The same cleanup is repeated in a task posted to the main thread, which also
                // applies the main info and the whole collection.
                app.thread.Clock.mainThread.post {
                    oi.transform = null
                    mi.invalidateAll()
                    mi.apply()
                    LandscapeInfoCollection.apply()
                }
            } else {
                t = ut
            }
        }
        val scale = t.scale

        // A scroll ratio overrides the horizontal pan every tick; this creates a user transform if
        // none exists.
        if (!this.xPanRatio.isNaN()) {
            val t_ = this.getOrCreateUserTransform()
            val maxPan = this.getCenteredOffset(scale)
            t_.pan.values[0] = (0.5f - this.xPanRatio) * maxPan * 2
            clampPan(t_)
            t = t_
        }

        // Repeats updateLandscapeTransform's placement, using the scale taken before the scroll
        // override; it throws when the holder has no sprite.
        val skyRenderer = landscapeHolder.sprite ?: throw IllegalStateException("Required value was null.")
        skyRenderer.scale = scale
        skyRenderer.x = sw / 2f - width * scale / 2 + t.pan.values[0]
        skyRenderer.y = ceil((landscape.getEffectiveHeight() - height * scale + t.pan.values[1]).toDouble()).toFloat()
        if (this.skyUpdateEnabled) this.updateSkyLayer()
        this.refreshSubtree(this)
    }

    /**
     * Returns the live point, so changing it bypasses setParallaxRange and its interaction reset.
     */
    fun getParallaxRange(): Point2 {
        return parallaxRange
    }

    /**
     * Uses this part's distance as the sea level and places the view's own sprite at the parallax
     * offset times the holder's scale; with offset (5, 0), 2 px per metre, the default horizon
     * values and distance 500, x is -10 * 0.5 = -5 at holder scale 0.5.
     */
    override fun updatePosition() {
        val seaLevelY = this.distance

        val skyRenderer = this.landscapeHolder.sprite ?: return
        val landscapeScale = skyRenderer.scale
        val pt: Point2 = this.getPanOffset(seaLevelY)
        pt.values[0] = pt.values[0] * landscapeScale
        pt.values[1] = pt.values[1] * landscapeScale
        val landscapeSprite = this.sprite ?: throw IllegalStateException("Required value was null.")
        landscapeSprite.x = pt.values[0]
        landscapeSprite.y = pt.values[1]
    }

    /**
     * The live offset; null until the first tilt.
     */
    fun getParallaxOffset(): Point2? {
        return this.parallaxOffset
    }

    fun getOverlayEffect(): Projector {
        return overlayEffect ?: throw IllegalStateException("Required value was null.")
    }

    fun hasLandscapeSize(): Boolean {
        return this.landscapeWidth != -1 && this.landscapeHeight != -1
    }

    /**
     * In pixels; without a horizon level the horizon is the bottom edge.
     */
    fun getHorizonY(): Int {
        if (this.viewInfo.manifest.horizonLevel == -1) {
            return this.landscapeHeight
        }
        return (this.viewInfo.manifest.horizonLevel * this.getPixelsPerMeter()).toInt()
    }

    fun getSkyRenderer(): SkyModel {
        return this.skyLayer.getSkyView().getModel()
    }

    fun isUserPanEnabled(): Boolean {
        return this.discardStaleTransform
    }

    /**
     * The user transform wins; otherwise the cached default is used or built, which throws while
     * the size is unknown.
     */
    fun getActiveTransform(): LandscapeTransform {
        return this.getUserTransform() ?: this.getDefaultTransform()
    }

    /**
     * The user transform is stored on the landscape, not in this view.
     */
    fun getUserTransform(): LandscapeTransform? {
        return landscape.transform
    }

    fun isSkyUpdateEnabled(): Boolean {
        return skyUpdateEnabled
    }

    fun getActiveScale(): Float {
        return this.getActiveTransform().scale
    }

    fun isSkyAutoMasked(): Boolean {
        return skyMaskEnabled
    }

    override fun getPixelsPerMeter(): Float {
        return this.density
    }

    /**
     * Fills the cached default in place and returns that same instance, so callers holding it see
     * later recomputations. It throws while the size is unknown or the landscape has no stage.
     */
    fun createDefaultTransform(): LandscapeTransform {
        if (this.landscapeWidth == -1 || this.landscapeHeight == -1) throw IllegalStateException("width or height is -1")
        var tran = this.defaultTransform
        if (tran == null) {
            this.defaultTransform = LandscapeTransform()
            tran = this.defaultTransform ?: throw IllegalStateException("Required value was null.")
        }
        val t = tran
        val density = this.getPixelsPerMeter()
        val stage = this.landscape.stage ?: throw IllegalStateException("Required value was null.")
        // In context mode 4 with sky updates off it covers the stage at zero pan: stage 1000×2000
        // and landscape 2000×1000 give max(0.5, 2) = 2.
        if (context.mode == 4 && !this.skyUpdateEnabled) {
            t.pan.values[0] = 0f
            t.pan.values[1] = 0f
            t.scale = max(stage.width.toFloat() / this.landscapeWidth, stage.height.toFloat() / this.landscapeHeight)
            return t
        }

        // Base scale fits the width to the stage; with parallax on it fits the width less both
        // parallax margins.
        t.scale = stage.width.toFloat() / this.landscapeWidth

        if (context.isParallaxEnabled()) {
            val maxX = this.landscapeWidth - this.parallaxRange.values[0] * density * 2
            t.scale = stage.width / maxX
        }

        // With orientation info, the scale fits the undisclosed size in metres into the viewport
        // width and the height below the top inset, whichever is smaller, but never below the
        // minimum used by zoomAt.
        val orinfo = this.getCurrentOrientationInfo()
        if (orinfo != null) {
            val os = orinfo.undisclosedSize
            val h = this.landscape.getEffectiveHeight() - this.context.topInset
            t.scale = landscape.viewportWidth / (os.x * density)
            val scale2 = h / (os.y * density)
            if (t.scale > scale2) t.scale = scale2
            val mins = landscape.viewportWidth / (this.landscapeWidth - parallaxRange.values[0] * density * 2)
            if (t.scale < mins) t.scale = mins
        }

        // Pan x brings the pivot to the centre: width 2000, pivot 800 m at 1 px per metre and
        // scale 1 give (1000 - 800) = 200, truncated to an integer.
        val info = this.getCurrentOrientationInfo()
        if (info != null) {
            t.pan.values[0] = ((this.landscapeWidth / 2 - info.pivot.values[0] * density) * t.scale).toInt().toFloat()
        }
        // Pan y brings the pivot to the bottom edge, truncated, before the pan is clamped.
        if (!this.getPivotY2().isNaN()) {
            t.pan.values[1] = ((this.landscapeHeight - this.getPivotY2() * density) * t.scale).toInt().toFloat()
        }
        this.clampPan(t)
        return t
    }

    /**
     * Returns the shared scratch point: zero unless parallax is on, the sea level is a number and
     * a tilt offset exists; then it is minus the offset in pixels times the animation scale.
     */
    fun getPanOffset(seaLevel: Float): Point2 {
        val res = this.scratchPoint
        res.values[0] = 0f
        res.values[1] = 0f
        val animScale = computeAnimationScale(seaLevel)
        val scale = animScale

        if (context.isParallaxEnabled() && !seaLevel.isNaN()) {
            val parallaxOffset = this.parallaxOffset
            if (parallaxOffset != null) {
                res.values[0] = res.values[0] - parallaxOffset.values[0] * this.getPixelsPerMeter() * scale
                res.values[1] = res.values[1] - parallaxOffset.values[1] * this.getPixelsPerMeter() * scale

            }
        }
        return res
    }

    /**
     * The view acts as its own parent part.
     */
    override fun getParentPart(): LandscapeView {
        return this
    }

    /**
     * Creates the user transform as a copy of the cached default and stores it on the landscape;
     * it throws when no default is cached.
     */
    fun getOrCreateUserTransform(): LandscapeTransform {
        var result = getUserTransform()
        if (result == null) {
            result = LandscapeTransform(defaultTransform
                ?: throw IllegalStateException("defaultTransform is null"))
            landscape.transform = result
        }
        return result
    }

    fun setLandscapeHeight(value: Int) {
        landscapeHeight = value
    }

    /**
     * A change resets interaction but doesn't recompute parallaxOffset; that waits for the next
     * change in tilt angles.
     */
    fun setParallaxRange(x: Float, y: Float) {
        if (parallaxRange.values[0] == x && parallaxRange.values[1] == y) {
            return
        }
        parallaxRange.values[0] = x
        parallaxRange.values[1] = y
        landscape.resetInteraction()
    }

    fun setSkyAutoMasked(value: Boolean) {
        if (skyMaskEnabled == value) return
        skyMaskEnabled = value
    }

    /**
     * Takes effect at the next computeAnimationScale call; nothing is refreshed here.
     */
    fun setHorizonDistance(value: Float) {
        if (horizonDistance == value) return
        horizonDistance = value
    }

    fun setHorizonSmoothing(value: Float) {
        if (horizonSmoothing == value) return
        horizonSmoothing = value
    }

    /**
     * Offset = sin(angle) × range per axis: π/6 with a 40 m range gives 20 m. The child parts are
     * refreshed only when the offset actually changes.
     */
    fun setTiltAngles(xAngle: Float, yAngle: Float) {
        if (tiltAngles.values[0] == xAngle && tiltAngles.values[1] == yAngle) return
        tiltAngles.values[0] = xAngle
        tiltAngles.values[1] = yAngle
        val x = (sin(xAngle.toDouble()) * parallaxRange.values[0]).toFloat()
        val y = (sin(yAngle.toDouble()) * parallaxRange.values[1]).toFloat()
        var offset = this.parallaxOffset
        if (offset == null) {
            offset = Point2(0f, 0f)
            this.parallaxOffset = offset
        } else if (offset.values[0] == x && offset.values[1] == y) {
            return
        }
        offset.values[0] = x
        offset.values[1] = y
        this.refreshSubtree(this)
    }

    /**
     * Replaces the effect without disposing the previous one.
     */
    fun setOverlayEffect(value: Projector) {
        overlayEffect = value
    }

    /**
     * Null makes every hit weight 0.
     */
    fun setHitTester(value: PolygonContainment?) {
        hitTester = value
    }

    /**
     * Cancels any running animation, snapshots the active transform as the start, copies the
     * target and registers the frame listener. f runs only when the animation reaches its end, not
     * when it is cancelled.
     */
    fun animateTransform(
        transform: LandscapeTransform?,
        seconds: Float = 0.001f,
        f: (() -> Unit)? = null
    ) {
        if (this.animating) this.cancelAnimation()
        this.startTransform.assign(this.getActiveTransform())
        val t = if (transform != null) LandscapeTransform().also { it.assign(transform) } else null
        this.animationTarget = t
        this.animationProgress = 0f
        this.animationDuration = seconds
        this.animating = true
        this.animationEndCallback = f
        this.context.engine.clock.onTick.add(frameListener)
    }

    fun setUserPanEnabled(value: Boolean) {
        this.discardStaleTransform = value
    }

    /**
     * Registered on the engine clock only while an animation runs.
     */
    private val frameListener = object : EventListener<Long> {
        override fun onEvent(frameNumber: Long) {
            // After disposal a frame changes nothing.
            if (disposed) return
            val delta = context.engine.clock.deltaMs
            // With rate 0.001 a 16 ms frame adds 0.016 to the progress.
            var progress = animationProgress + delta * animationDuration
            val finished = progress > 1f
            if (finished) {
                // The code below writes the final interpolated frame, so the transform lands
                // exactly on the target; finishAnimation then unregisters this listener and runs
                // the end callback.
                progress = 1f
            }
            animationProgress = progress
            val easedProgress = easingFunction.ease(progress)
            // Frames write into the user transform, creating it from the default if needed.
            val userTransform = getOrCreateUserTransform()
            // A null target reads the cached default on every frame, so a recomputed default is
            // followed mid-animation.
            val target = animationTarget ?: this@LandscapeView.getCachedDefaultTransform() ?: throw IllegalStateException("Required value was null.")

            // Linear blend from the start by the eased progress; the result is not clamped while
            // animating.
            userTransform.scale = startTransform.scale + (target.scale - startTransform.scale) * easedProgress
            userTransform.pan.values[0] = startTransform.pan.values[0] + (target.pan.values[0] - startTransform.pan.values[0]) * easedProgress
            userTransform.pan.values[1] = startTransform.pan.values[1] + (target.pan.values[1] - startTransform.pan.values[1]) * easedProgress
            updateLandscapeTransform()
            if (finished) finishAnimation()
        }
    }

    /** The part holding the landscape picture; parts placed in landscape coordinates go here. */
    val rootPart: LandscapePart
        get() = landscapeHolder

    /** Height in pixels of one manifest level (a metre) in the landscape picture. */
    val levelHeight: Float
        get() = getPixelsPerMeter()

    /** Distance of the picture's bottom edge from its top, so levels can be measured from the bottom. */
    val verticalOffset: Float
        get() = landscapeHeight.toFloat()

    /** The land (horizon) line in the picture's coordinates. */
    val landY: Float
        get() = getHorizonY().toFloat()

    /** The part faded out while a message is shown over the landscape. */
    val dimmablePart: LandscapePart
        get() = landscapeHolder

    /** Screen pixels per landscape pixel at the user's zoom 1: the root container's scale without the active zoom. */
    val pixelScale: Float
        get() = getContainer().scale / getActiveScale()

    /** The width of the landscape the view shows, px. */
    fun getVisibleWidth(): Float = landscapeWidth.toFloat()
    /** The width of the screen the landscape is shown on, px. */
    fun screenWidth(): Float = landscape.viewportWidth.toFloat()

    /** The camera the view projects through: its overlay effect. */
    fun getCamera(): Projector = getOverlayEffect()

    /** The pictures the landscape's parts share (the scene's sprite tree). */
    val assets = LandscapeAssets()

    /** [assets], as parts that read them from the landscape's bundle name them. */
    val landscapeAssets: LandscapeAssets
        get() = assets

    /** The landscape's sound: its context, which holds the window's sound manager. */
    val audio: id.LandscapeContext
        get() = context

    /** The landscape's context, under the name the street's creatures read. */
    val landscapeContext: id.LandscapeContext
        @JvmName("landscapeContextValue") get() = context

    /** The visible width, px. */
    val viewWidth: Float
        get() = getVisibleWidth()

    /** Animates the view to [transform]; [speed] is the part of the way covered a millisecond. */
    fun animateTo(transform: LandscapeTransform, speed: Float) = animateTransform(transform, speed)
}

/** The view's overlay effect (its projector), as the particle fader reads it. */
val LandscapeView.overlayEffect: projection.Projector get() = getOverlayEffect()
