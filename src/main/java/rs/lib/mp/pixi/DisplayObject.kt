/*
 * Holds the per-node state of a 2D scene graph (position, pivot, scale, rotation, alpha,
 * visibility, clip rect and colour transform) and derives from it, on demand, the node's world
 * transform, world alpha, world visibility and world clip rect. A setter that changes a local
 * value only raises an invalid flag, and the matching world getter recomputes from the parent's
 * world value when it finds the flag set, so reads pull updates down the parent chain. Coordinate
 * helpers map points and rects through the world transform in both directions, and hit testing
 * uses its inverse. Subclasses hook in through the protected do* methods, while lifecycle and
 * pointer events go out through signals created on first access.
 */
package rs.lib.mp.pixi

import geometry.Point2
import geometry.Rect2
import rs.core.event.EventSignal
import rs.core.event.Signal
import rs.core.severe
import rs.core.thread.ThreadController
import time.units.AnimationNames
import time.units.DelegateFactory
import color.ColorConverter
import color.ColorTransformUtils
import app.thread.Clock
import debug.DebugFlags
import runtime.ValueWrapper
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

abstract class DisplayObject {
    val onVisibleChange = Signal<Boolean>()

    /**
     * Kept in step by the name setter: AnimationNames.hash of the new name, or 0 once the name is
     * cleared to null.
     */
    var nameHash = 0
        private set
    var name: String? = null
        set(v) {
            field = v
            nameHash = if (v != null) AnimationNames.hash(v) else 0
        }
    /**
     * World alpha, visibility, enabled state, clip rect and transform are all derived through this
     * link; assigning it here raises none of their invalid flags.
     */
    @JvmField
    var parent: DisplayObjectContainer? = null

    /**
     * A change of at least EPS stores the value and marks both the world transform and the world
     * clip rect invalid through invalidateWorldTransform; x, the pivots, the scales and rotation
     * follow the same pattern.
     */
    open var y: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - y) < EPS) return
            field = value
            invalidateTransform()
        }
    open var x: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - x) < EPS) return
            field = value
            invalidateTransform()
        }
    
    /**
     * NaN is reported through severe; a change invalidates only the world alpha, which worldAlpha
     * recomputes on its next read.
     */
    open var alpha: Float = 1f
        set(value) {
            if (value.isNaN()) severe("NaN alpha")
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }
    
    /**
     * Each applyColor callback rewrites the whole colour transform, as applyMultColor does for
     * multColor, so whichever of the two was assigned last decides the transform.
     */
    open var color: Int by DelegateFactory.observable(0) { v -> applyColor(v) }

    open var multColor: Int by DelegateFactory.observable(0xffffff) { v -> applyMultColor(v) }

    /**
     * When set, updateWorldTransform composes with identity instead of the parent's matrix, and
     * validateWorldClipRect drops the parent's clip; the parent's world transform is still looked
     * up first.
     */
    var toIgnoreParentWorldTransform = false

    @JvmField
    var mask: DisplayObject? = null
    /**
     * Local-space rect that hitTest checks and wantHitTest requires; every assignment, even of the
     * same rect, calls doAfterHitRectChange.
     */
    var hitRect: Rect2? = null
        set(value) {
            field = value
            doAfterHitRectChange()
        }

    open var distanceMeters: Float = Float.NaN

    open var pseudoZ: Float = Float.NaN

    var stage: RenderStage? = null

    /**
     * Given in local space; a change only marks the world clip rect invalid, and
     * validateWorldClipRect later maps it to global space and intersects it with the parent's.
     */
    var clipRect: Rect2? by DelegateFactory.observable(null) { v -> onClipRectChanged(v) }
    /**
     * When non-null, entries 0–5 replace x, y, pivot, scale and rotation in updateWorldTransform,
     * in the same layout as the world transform. The array is kept by reference, so an in-place
     * edit takes effect only after customTransformUpdated().
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value
            customTransformUpdated()
        }
    private var _onWorldTransformChange: EventSignal? = null

    /**
     * Created on first access; until then updateWorldTransform finds the backing field null and
     * dispatches nothing, so objects nobody listens to allocate no signal.
     */
    val onWorldTransformChange: EventSignal
        get() = _onWorldTransformChange ?: EventSignal().also { _onWorldTransformChange = it }

    @JvmField
    protected var _colorTransform: FloatArray? = null

    var disposeConstructionStack: Exception? = null

    /**
     * A change is passed to doSetInteractive; hit testing in this class reads hitRect, not this
     * flag.
     */
    var isInteractive: Boolean by DelegateFactory.observable(false) { v -> onInteractiveChanged(v) }
    open var isEnabled: Boolean by DelegateFactory.observable(true) { v -> onEnabledChanged(v) }
    /**
     * Stored eagerly by updateWorldEnabled rather than recomputed on read; it reflects the
     * parent's isWorldEnabled as of that call.
     */
    open var isWorldEnabled: Boolean = true

    var pivotY: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }
    var pivotX: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }
    open var scaleY: Float = 1f
        set(value) {
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }
    open var scaleX: Float = 1f
        set(value) {
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }
    /**
     * Reads back scaleX only, so after scaleX = 2 and scaleY = 3 it returns 2; assigning writes
     * both axes, each through its own EPS check and invalidation.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }
    var rotation: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }
    open var isVisible: Boolean by DelegateFactory.observable(true) { v -> onVisibilityChanged(v) }

    open var compositeColorTransform: FloatArray? = null
        protected set

    protected var isWorldVisibleInvalid = true
    /**
     * True only when this object and every ancestor are visible, as validateWorldVisible works out
     * on the first read after invalidateWorldVisible.
     */
    var isWorldVisible: Boolean = true
        get() {
            if (isWorldVisibleInvalid) validateWorldVisible()
            return field
        }
    
    /**
     * The same instance is returned by every read of worldClipRect, so a caller that keeps it sees
     * it change on the next validation.
     */
    private val _worldClipRect = Rect2(0f, 0f, 0f, 0f)
    @JvmField
    protected var isWorldClipRectInvalid = true

    @JvmField
    protected var isWorldAlphaInvalid = true
    private var _worldAlpha = 1f

    @JvmField
    protected var isWorldTransformInvalid = true

    /**
     * COORDINATE_SPACE_LOCAL composes with the parent's world transform; COORDINATE_SPACE_PARENT
     * skips one level and composes with the grandparent's, which must then exist.
     */
    var coordinateSpace = 0

    /** How the batch renderer blends the object: 0 normal alpha blending, any other value additive. */
    var blendMode = 0

    /** Objects of different batch ids are not drawn in one batch. */
    var batchId = 0

    var isHit = false

    /**
     * Runs checkThread first. A non-null value also sets stage and runs doStageAdded and then
     * onAddedToStage, with isAddingToStage true throughout; null dispatches onRemovedFromStage and
     * doStageRemoved while stage is still set, then clears both. Moving straight from one stage to
     * another runs only the added path.
     */
    open var stageRoot: RenderStage? = null
        set(value) {
            threadController.checkThread()
            if (stageRoot === value) return
            if (value != null) {
                field = value
                stage = value
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch()
                isAddingToStage = false
            } else {
                _onRemovedFromStage?.dispatch()
                doStageRemoved()
                field = null
                stage = null
            }
        }

    /**
     * Row 0 holds a, c, tx and row 1 holds b, d, ty, so a local point maps to (a·x + c·y + tx, b·x
     * + d·y + ty); the code reads only those six entries.
     */
    @JvmField
    protected val _worldTransform: FloatArray = MatrixUtils.identityMat3()

    open var isDisposed = false
        protected set

    val threadController: ThreadController = Clock.threadController

    /**
     * Exposes x through get/set so that anything driving a ValueWrapper goes through the x setter
     * and its invalidation; yWrapper and alphaWrapper do the same for y and alpha.
     */
    val xWrapper = object : ValueWrapper<Float> {
        override fun get(): Float = x
        override fun set(value: Float) { x = value }
    }

    val yWrapper = object : ValueWrapper<Float> {
        override fun get(): Float = y
        override fun set(value: Float) { y = value }
    }

    val alphaWrapper = object : ValueWrapper<Float> {
        override fun get(): Float = alpha
        override fun set(value: Float) { alpha = value }
    }

    /**
     * Off by default, so frameUpdate reaches doFrameUpdate only in subclasses that switch it on.
     */
    @JvmField
    protected var isFrameUpdateEnabled: Boolean = false
    @JvmField
    var data: Any? = null
    @JvmField
    var buttonMode = false
    @JvmField
    protected var isColorTransformInvalid = false
    protected var isAddingToStage = false

    val dobsDrawnByMyself: List<DisplayObject> = ArrayList()

    /** The colour transform, null when it has none (read as [colorTransform]). */
    fun colorTransformOrNull(): FloatArray? = _colorTransform

    companion object {
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
        /**
         * Threshold below which the setters treat a new value as unchanged. For magnitudes of 1 or
         * more the gap between adjacent floats (about 1.2e-7 at 1) already exceeds it, so there
         * only an identical value is skipped.
         */
        const val EPS = 1e-8f
    }

    open fun dragged() { }

    /**
     * The dispatch sites use these nullable fields directly, so an event nobody has subscribed to
     * costs only a null check.
     */
    private var _onAdded: EventSignal? = null
    private var _onRemoved: EventSignal? = null
    private var _onAddedToStage: EventSignal? = null
    private var _onRemovedFromStage: EventSignal? = null
    private var _onMotion: Signal<PointerEvent>? = null

    val onAdded: EventSignal
        get() = _onAdded ?: EventSignal().also { _onAdded = it }

    val onRemoved: EventSignal
        get() = _onRemoved ?: EventSignal().also { _onRemoved = it }

    val onAddedToStage: EventSignal
        get() = _onAddedToStage ?: EventSignal().also { _onAddedToStage = it }

    val onRemovedFromStage: EventSignal
        get() = _onRemovedFromStage ?: EventSignal().also { _onRemovedFromStage = it }

    val onMotion: Signal<PointerEvent>
        get() = _onMotion ?: Signal<PointerEvent>().also { _onMotion = it }

    @JvmField
    protected var isRenderable = false

    /**
     * A second call reports through severe and only detaches from the parent. The first sets
     * isDisposed before beforeDispose and doDispose run, so those hooks already see the object as
     * disposed, and detaches last, only if the parent still lists it as a child.
     */
    open fun dispose() {
        if (isDisposed) {
            severe("DisplayObject() Attempt to dispose for the second time, name=" + name)
            parent?.removeChild(this)
            return
        }
        isDisposed = true
        beforeDispose()
        doDispose()
        if (parent?.hasChild(this) == true) {
            parent?.let { it.removeChild(this) }
        }
    }

    /**
     * Maps (0,0) and (v,0) and returns the difference of their x coordinates only: at world scale
     * 2 with no rotation, 10 global units give 5 local. Each point is its own result holder, which
     * globalToLocal allows because it reads its input first.
     */
    fun distanceGlobalToLocal(v: Float): Float {
        val p1 = Point2(0f, 0f)
        val p2 = Point2(v, 0f)
        val p1L = globalToLocal(p1, p1)
        val p2L = globalToLocal(p2, p2)
        return p2L.values[0] - p1L.values[0]
    }

    /**
     * Reverse of distanceGlobalToLocal: at world scale 2, 10 local units give 20 global; any y
     * shift from rotation is dropped.
     */
    fun distanceLocalToGlobal(v: Float): Float {
        val p1 = Point2(0f, 0f)
        val p2 = Point2(v, 0f)
        val p1G = localToGlobal(p1, p1)
        val p2G = localToGlobal(p2, p2)
        return p2G.values[0] - p1G.values[0]
    }

    /**
     * Runs checkThread before anything else; the time argument is not passed on to doFrameUpdate.
     */
    open fun frameUpdate(time: Long) {
        threadController.checkThread()
        if (isFrameUpdateEnabled) doFrameUpdate()
    }

    // Maps the global point into local space with the inverse of the world transform
    open fun globalHitTest(gx: Float, gy: Float): Boolean {
        val wt = worldTransform
        val a = wt[0]
        val c = wt[1]
        val tx = wt[2]
        val b = wt[3]
        val d = wt[4]
        val ty = wt[5]
        
        // Inverse of the 2x2 part [[a, c], [b, d]] with factor 1/(ad − bc), with the translation
        // undone through the same inverse. With a = d = 2 and no translation, global (10, 4) is
        // tested as local (5, 2).
        val det = 1f / (a * d + (-b) * c)
        val lx = d * det * gx - c * det * gy + (c * ty - d * tx) * det
        val ly = a * det * gy - b * det * gx + (-ty * a + tx * b) * det
        return hitTest(lx, ly)
    }

    @JvmOverloads
    fun globalToLocal(p: Point2, res: Point2? = null): Point2 {
        val r = res ?: Point2(0f, 0f)
        val wt = worldTransform
        val a = wt[0]; val b = wt[3]
        val c = wt[1]; val d = wt[4]
        val tx = wt[2]; val ty = wt[5]
        
        val gx = p.values[0]
        val gy = p.values[1]
        
        val ba = b / a
        r.values[1] = (gy - ba * gx + ba * tx - ty) / (d - b * c / a)
        r.values[0] = (gx - c * r.values[1] - tx) / a
        return r
    }

    /**
     * Local-space test that is false whenever hitRect is null.
     */
    open fun hitTest(x: Float, y: Float): Boolean = hitRect?.contains(x, y) ?: false
    
    open fun invalidateColorTransform() { isColorTransformInvalid = true }
    open fun invalidateWorldAlpha() { isWorldAlphaInvalid = true }
    open fun invalidateWorldClipRect() { isWorldClipRectInvalid = true }
    /**
     * The clip rect is marked too, because the world clip rect is the own clip mapped through the
     * world transform; only this object's flags are set here and onlyChildren is not read.
     */
    open fun invalidateWorldTransform(onlyChildren: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }
    open fun invalidateWorldVisible() { isWorldVisibleInvalid = true }
    fun isOnStage(): Boolean = stage != null

    val worldAlpha: Float get() {
        if (isWorldAlphaInvalid) updateWorldAlpha()
        return _worldAlpha
    }

    val worldClipRect: Rect2 get() {
        if (isWorldClipRectInvalid) validateWorldClipRect()
        return _worldClipRect
    }

    val worldTransform: FloatArray get() {
        if (isWorldTransformInvalid) updateWorldTransform()
        return _worldTransform
    }

    @JvmOverloads
    fun localToGlobal(p: Point2, res: Point2? = null): Point2 {
        val r = res ?: Point2(0f, 0f)
        val wt = worldTransform
        val a = wt[0]; val b = wt[3]
        val c = wt[1]; val d = wt[4]
        val tx = wt[2]; val ty = wt[5]
        
        val px = p.values[0]
        val py = p.values[1]
        
        r.values[0] = a * px + c * py + tx
        r.values[1] = b * px + d * py + ty
        return r
    }

    /**
     * The subclass hook runs before the onMotion listeners.
     */
    fun motion(e: PointerEvent) {
        doMotion(e)
        _onMotion?.dispatch(e)
    }

    /**
     * Maps only the top-left and bottom-right corners, so under rotation the result is not the
     * bounding box of the mapped rect, and a mirroring transform gives a negative width or height.
     */
    fun rectGlobalToLocal(src: Rect2, tar: Rect2? = null): Rect2 {
        val p1 = Point2(src.x, src.y)
        val p2 = Point2(src.x + src.width, src.y + src.height)
        val p1L = globalToLocal(p1, p1)
        val p2L = globalToLocal(p2, p2)
        return if (tar == null) {
            Rect2(p1L.values[0], p1L.values[1], p2L.values[0] - p1L.values[0], p2L.values[1] - p1L.values[1])
        } else {
            tar.x = p1L.values[0]
            tar.y = p1L.values[1]
            tar.width = p2L.values[0] - p1L.values[0]
            tar.height = p2L.values[1] - p1L.values[1]
            tar
        }
    }

    /**
     * Maps all four corners and keeps their bounding box, seeded with ±1e33 as the running min and
     * max; under a 90° rotation a 10 by 20 rect becomes a 20 by 10 box.
     */
    fun rectLocalToGlobal(src: Rect2, tar: Rect2? = null): Rect2 {
        val pts = arrayOf(
            Point2(src.x, src.y),
            Point2(src.x + src.width, src.y),
            Point2(src.x, src.y + src.height),
            Point2(src.x + src.width, src.y + src.height)
        )
        val minP = Point2(1e33f)
        val maxP = Point2(-1e33f)
        for (i in 0..3) {
            val pg = localToGlobal(pts[i], pts[i])
            minP.values[0] = min(pg.values[0], minP.values[0])
            minP.values[1] = min(pg.values[1], minP.values[1])
            maxP.values[0] = max(pg.values[0], maxP.values[0])
            maxP.values[1] = max(pg.values[1], maxP.values[1])
        }
        return if (tar == null) {
            Rect2(minP.values[0], minP.values[1], maxP.values[0] - minP.values[0], maxP.values[1] - minP.values[1])
        } else {
            tar.x = minP.values[0]
            tar.y = minP.values[1]
            tar.width = maxP.values[0] - minP.values[0]
            tar.height = maxP.values[1] - minP.values[1]
            tar
        }
    }

    fun removeFromParent() {
        parent?.let { it.removeChild(this) }
    }

    /**
     * Creates the colour transform on first need and keeps it, so later calls return the same
     * array.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorTransformUtils.create()
        }
        return _colorTransform ?: error("Required value was null.")
    }

    fun requireName(): String = name ?: error("Required value was null.")
    fun requireParent(): DisplayObjectContainer = parent ?: error("Required value was null.")
    fun requireStage(): RenderStage = stage ?: error("stage missing")

    /**
     * Goes straight to the colour transform, not through the delegate, so the color property keeps
     * its previous value.
     */
    fun setColorLight(color: Int) {
        ColorTransformUtils.setColor(requestColorTransform(), color)
        updateColorTransform()
    }

    /**
     * Copies ct into this object's own array rather than keeping ct, so later edits to ct have no
     * effect; null drops the transform, and updateColorTransform runs in both cases.
     */
    fun setColorTransform(ct: FloatArray?) {
        if (ct == null) {
            _colorTransform = null
        } else {
            if (_colorTransform == null) _colorTransform = ColorTransformUtils.create()
            ColorTransformUtils.copy(ct, _colorTransform)
        }
        updateColorTransform()
    }

    open fun beforeDispose() { }
    protected open fun doAdded() { }
    protected open fun doAfterHitRectChange() { }
    protected open fun doDispose() { }
    protected open fun doFrameUpdate() { }
    protected open fun doMotion(e: PointerEvent) { }
    protected open fun doRemoved() { }
    protected open fun doSetInteractive(v: Boolean) { }
    protected open fun doStageAdded() { }
    protected open fun doStageRemoved() { }
    
    /**
     * Empty here; every colour change in this class ends with a call to it, so an override sees
     * each one.
     */
    open fun updateColorTransform() { }
    open fun wantHitTest(): Boolean = hitRect != null

    // -----------------------------------------------------------------------------------------------------------------
    // Internal updates
    // -----------------------------------------------------------------------------------------------------------------

    private fun onClipRectChanged(v: Rect2?) { invalidateWorldClipRect() }
    private fun invalidateTransform() { invalidateWorldTransform(false) }
    private fun onInteractiveChanged(v: Boolean) { doSetInteractive(v) }
    open fun onEnabledChanged(v: Boolean) { updateWorldEnabled() }
    /**
     * onVisibleChange listeners run before the world visibility is invalidated, so a listener
     * reading isWorldVisible can still get the cached value.
     */
    private fun onVisibilityChanged(v: Boolean) {
        if (name == "cat" && DebugFlags.isDebug) severe("visibility change for cat value=" + v)
        onVisibleChange.dispatch(v)
        invalidateWorldVisible()
    }

    /**
     * Reads the parent's stored isWorldEnabled, so the parent must be updated first; an enabled
     * child under a disabled parent gets false.
     */
    open fun updateWorldEnabled() {
        val p = parent
        isWorldEnabled = if (p != null) isEnabled && p.isWorldEnabled else isEnabled
    }

    /**
     * Zeroes entries 0–2, writes the colour's RGB into 4–6 and sets 3 to 1 and 7 to 0;
     * applyMultColor does the reverse, with RGB in 0–2 and zeroes in 4–6. Both rewrite all eight
     * entries.
     */
    private fun applyColor(v: Int) {
        val ct = requestColorTransform()
        val rgb = ColorConverter.toRgb(v)
        ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = 1f
        ct[4] = rgb.data[0]; ct[5] = rgb.data[1]; ct[6] = rgb.data[2]; ct[7] = 0f
        updateColorTransform()
    }

    private fun applyMultColor(v: Int) {
        val ct = requestColorTransform()
        val rgb = ColorConverter.toRgb(v)
        ct[0] = rgb.data[0]; ct[1] = rgb.data[1]; ct[2] = rgb.data[2]; ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        updateColorTransform()
    }

    // Intersects the own clip rect (in global space) with the parent's world clip rect
    private fun validateWorldClipRect() {
        if (!isWorldClipRectInvalid) return
        val p = parent
        val clipRect = clipRect
        // With no parent nothing is written: the rect keeps its last value (zeros at first) and
        // only the flag is cleared below.
        if (p != null) {
            // Reading it validates the parent first, so the chain resolves from the top down.
            val pclip = p.worldClipRect
            // A parent clip of zero area means "no clipping above", so only the own clip rect, if
            // any, applies; ignoring the parent transform also detaches from the parent clip. An
            // empty parent clip (a negative side) is passed on, and nothing under it is drawn.
            if (pclip.area != 0f && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    _worldClipRect.x = pclip.x
                    _worldClipRect.y = pclip.y
                    _worldClipRect.width = pclip.width
                    _worldClipRect.height = pclip.height
                } else {
                    // Own clip rect is brought into global space first, then intersected with the
                    // parent's; a disjoint pair gives negative width or height rather than zero,
                    // which the renderer draws nothing in.
                    rectLocalToGlobal(clipRect, _worldClipRect)
                    // Example: parent clip (0, 0, 100, 100) and own global clip (50, 50, 100, 100)
                    // give (50, 50, 50, 50).
                    val x1 = max(pclip.x, _worldClipRect.x)
                    val y1 = max(pclip.y, _worldClipRect.y)
                    val x2 = min(pclip.x + pclip.width, _worldClipRect.x + _worldClipRect.width)
                    val y2 = min(pclip.y + pclip.height, _worldClipRect.y + _worldClipRect.height)
                    _worldClipRect.x = x1; _worldClipRect.y = y1
                    _worldClipRect.width = x2 - x1; _worldClipRect.height = y2 - y1
                }
            } else {
                if (clipRect != null) rectLocalToGlobal(clipRect, _worldClipRect)
                else {
                    _worldClipRect.x = 0f; _worldClipRect.y = 0f; _worldClipRect.width = 0f; _worldClipRect.height = 0f
                }
            }
        }
        isWorldClipRectInvalid = false
    }

    /**
     * Recurses through the parent's isWorldVisible getter, so a hidden ancestor at any level makes
     * this false.
     */
    private fun validateWorldVisible() {
        if (!isWorldVisibleInvalid) return
        val p = parent
        isWorldVisible = if (p != null) isVisible && p.isWorldVisible else isVisible
        isWorldVisibleInvalid = false
    }

    /**
     * Subclass hook first, then the onAdded listeners; afterRemoved keeps the same order.
     */
    fun afterAdded() { doAdded(); _onAdded?.dispatch() }
    fun afterRemoved() { doRemoved(); _onRemoved?.dispatch() }

    // Walks up the parent chain, giving up after 1000 levels
    fun ancestors(): Sequence<DisplayObject> = sequence {
        // The sequence is lazy and the count is checked after each yield, so the error is raised
        // when a consumer asks for the element after the 1001st ancestor, whether or not one
        // exists; a cyclic parent chain ends there.
        var p = parent
        var iterations = 1000
        while (p != null) {
            yield(p)
            if (--iterations < 0) error("Too many iterations up the tree")
            p = p.parent
        }
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    fun customTransformUpdated() { invalidateTransform() }

    /**
     * Multiplies down the chain through the parent's worldAlpha getter: alpha 0.5 under a parent
     * whose world alpha is 0.5 gives 0.25.
     */
    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) return
        val p = parent
        _worldAlpha = if (p != null) alpha * p.worldAlpha else alpha
        isWorldAlphaInvalid = false
    }

    protected open fun updateWorldTransform() {
        val p = parent
        // A parentless object gets identity and returns before the flag is cleared and before
        // onWorldTransformChange is dispatched, so each read refills the identity.
        if (p == null) {
            _worldTransform[0] = 1f; _worldTransform[1] = 0f; _worldTransform[2] = 0f
            _worldTransform[3] = 0f; _worldTransform[4] = 1f; _worldTransform[5] = 0f
            _worldTransform[6] = 0f; _worldTransform[7] = 0f; _worldTransform[8] = 1f
            return
        }
        
        // Under COORDINATE_SPACE_PARENT a missing grandparent raises an error;
        // toIgnoreParentWorldTransform below replaces the values but not this lookup.
        val parentRef = if (coordinateSpace == COORDINATE_SPACE_LOCAL) p else p.parent
        val parentPM = parentRef?.worldTransform ?: error("Required value was null.")
        
        var paa = parentPM[0]; var pab = parentPM[1]; var ptx = parentPM[2]
        var pba = parentPM[3]; var pbb = parentPM[4]; var pty = parentPM[5]
        
        if (toIgnoreParentWorldTransform) {
            paa = 1f; pab = 0f; ptx = 0f; pba = 0f; pbb = 1f; pty = 0f
        }
        
        var ma: Float; var mb: Float; var mtx: Float; var mc: Float; var md: Float; var mty: Float
        
        val ct = customTransform
        if (ct != null) {
            ma = ct[0]; mb = ct[1]; mtx = ct[2]
            mc = ct[3]; md = ct[4]; mty = ct[5]
        } else {
            val rot = rotation
            var cosr = 1f; var sinr = 0f
            // sin and cos are skipped when unrotated; kotlin.math.sin and cos take radians.
            if (rot != 0f) {
                sinr = sin(rot)
                cosr = cos(rot)
            }
            // The local matrix is [[scaleX·cos, −scaleY·sin], [scaleX·sin, scaleY·cos]], and the
            // offset subtracts the mapped pivot so that the pivot lands on (x, y): scale 2, pivot
            // (10, 0) and x = 100 give tx = 80, and local (10, 0) maps to 100.
            val sx = scaleX * cosr
            val sb = -sinr * scaleY
            val ss = sinr * scaleX
            val st = cosr * scaleY
            
            val ox = x - pivotX * sx - pivotY * sb
            val oy = y - pivotY * st - pivotX * ss
            
            ma = sx; mb = sb; mtx = ox
            mc = ss; md = st; mty = oy
        }
        
        // World = parent × local in the row layout of _worldTransform; the third row is not
        // touched here.
        _worldTransform[0] = paa * ma + pab * mc
        _worldTransform[1] = paa * mb + pab * md
        _worldTransform[2] = paa * mtx + pab * mty + ptx
        
        _worldTransform[3] = pba * ma + pbb * mc
        _worldTransform[4] = pba * mb + pbb * md
        _worldTransform[5] = pba * mtx + pbb * mty + pty
        
        // The flag is cleared before dispatch, so a listener reading worldTransform gets the new
        // values without a recompute.
        isWorldTransformInvalid = false
        _onWorldTransformChange?.dispatch()
    }

    // Setter forms other files call the display object's properties by.
    @JvmName("setVisibleValue")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("setScaleXValue")
    fun setScaleX(value: Float) {
        scaleX = value
    }

    @JvmName("setScaleYValue")
    fun setScaleY(value: Float) {
        scaleY = value
    }

    // Java-style accessors of the properties above, as the landscape parts call them.
    @JvmName("isVisibleFn") fun isVisible(): Boolean = isVisible
    /**
     * Each of these needs its own JvmName because the property accessors already take names such
     * as getX and setX on the JVM, and the same signature twice would clash.
     */
    @JvmName("setXFn") fun setX(value: Float) { x = value }
    @JvmName("getXFn") fun getX(): Float = x
    @JvmName("setYFn") fun setY(value: Float) { y = value }
    @JvmName("setRotationFn") fun setRotation(value: Float) { rotation = value }
    @JvmName("setNameFn") fun setName(value: String?) { name = value }
    @JvmName("getNameFn") fun getName(): String? = name
    @JvmName("setInteractiveFn") fun setInteractive(value: Boolean) { isInteractive = value }
    @JvmName("setClipRectFn") fun setClipRect(value: Rect2?) { clipRect = value }
    /** The measured size, as DisplayUtil measures it. */
    @JvmName("getWidthFn") fun getWidth(): Float = DisplayUtil.getWidthOf(this)
    @JvmName("getHeightFn") fun getHeight(): Float = DisplayUtil.getHeightOf(this)

    @JvmName("isDisposedNow")
    fun isDisposed(): Boolean = isDisposed

    @JvmName("setColorValue")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("setMultColorValue")
    fun setMultColor(value: Int) {
        multColor = value
    }

    @JvmName("setAlphaValue")
    fun setAlpha(value: Float) {
        alpha = value
    }

    /** Whether the object is shown, as some callers name it. */
    @get:JvmName("visibleValue")
    @set:JvmName("assignVisible")
    var visible: Boolean
        get() = isVisible
        set(value) {
            isVisible = value
        }

    @JvmName("setCustomTransformValue")
    fun setCustomTransform(value: FloatArray?) {
        customTransform = value
    }

    @JvmName("getCustomTransformValue")
    fun getCustomTransform(): FloatArray? = customTransform

    @JvmName("getPivotXValue")
    fun getPivotX(): Float = pivotX

    @JvmName("getPivotYValue")
    fun getPivotY(): Float = pivotY
}

/**
 * The object's colour transform, null when it has none; an assignment copies it (setColorTransform).
 * An extension, so that a display object may keep a colour transform of its own under this name.
 */
var DisplayObject.colorTransform: FloatArray?
    get() = colorTransformOrNull()
    set(value) = setColorTransform(value)
