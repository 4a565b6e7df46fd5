/*
 * Wraps one content display object in a container and keeps world coordinates for it. When
 * isProjected is set and a projector exists, those coordinates become screen x/y and a
 * depth-dependent scale; otherwise the world values are used directly as screen values. Behaviour
 * runs through one current Script plus at most one queued nextScript: startScript either switches
 * at once or queues, and the queued script takes over when the current one finishes uncancelled or
 * at controlPoint. A Ticker calls tick only while isPlayState is true, and the same flag is pushed
 * to the script. Pointer events set press and drag state, may start a drag script, are forwarded
 * to an Actor2dScript and can end in tap, while bodies made by the add*Shape methods are read back
 * in frameUpdate to move the actor or its rope points.
 */
package rs.lib.mp.gl.actor

import time.units.DelegateFactory
import device.Device
import logging.Log
import geometry.Point2
import geometry.Rect2
import geometry.Vector3
import j5.Physics
import projection.Projector
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.severe
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.CurveBatch
import rs.lib.mp.pixi.RopeBatch
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointBatch
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.RectOutline
import script.Script
import time.Ticker
import kotlin.math.max

/**
 * Ancestor for dynamic display objects that can be programmed to use [Ticker] and [Script] for execution.
 */
open class Actor(dob: DisplayObject?) : DisplayObjectContainer() {

    /**
     * Kept in step with width and height by their observers; buildClipRectFromBounds uses it when
     * no rect is passed.
     */
    val bounds = Rect2()

    /**
     * The observer copies each new width into bounds; autoSizeAndHitArea sets it from the measured
     * content times scale.
     */
    var width by DelegateFactory.observable(0f) {
        bounds.width = it
    }

    var height by DelegateFactory.observable(0f) {
        bounds.height = it
    }

    /**
     * When false, world coordinates are written straight to screen coordinates and updateScale
     * uses a depth factor of 1.
     */
    var isProjected = true
    var ax = 0f

    /**
     * Invoked on a press when no drag script is active; the result is cast to Actor2dScript, so a
     * factory returning another type makes doMotion throw ClassCastException.
     */
    var createDragScript: ((Actor) -> Any)? = null

    @JvmField
    var onControlPoint = BooleanSignal()

    /**
     * Reads the display object's effective x scale, which updateScale sets to the requested scale
     * times the depth factor and the flip sign, so it can be negative.
     */
    val dobScale: Float
        get() = super.scaleX

    @JvmField
    var autodispose = false

    private var flipX = false
    var targetVx = 0f
    var isHorizontalDragged = false
    var isVerticalDragged = false
    /**
     * When true, runNextScript does not wait for a running script and switches immediately.
     */
    var isIdle = false
    var hitRectView: RectOutline? = null

    /**
     * Copied onto each script started through runScript.
     */
    open val isPlaySimulation = false

    /**
     * Maps world to screen; its inner projector also gives the depth scale and the change signal
     * that doAdded subscribes to.
     */
    open var projector: ActorProjector? = null
    /**
     * At most one script waits here; queuing another cancels the one already waiting.
     */
    private var nextScript: Script? = null
    private var dragScript: Actor2dScript? = null
    private var locationTransform: LocationTransform? = null

    /**
     * Ticker that drives [tick] while the actor is in play state.
     */
    var ticker: Ticker? = null
        set(value) {
            // The equality check stops a repeated assignment from adding the listener to the same
            // ticker again.
            if (field == value) return
            // Detaches from the previous ticker first so it no longer drives this actor.
            field?.onTick?.remove(onTickerTick)
            field = value
            // A ticker set outside play state is only stored; the isPlayState observer attaches it
            // once play state turns on.
            if (value != null && isPlayState) {
                value.onTick.add(onTickerTick)
            }
        }

    @JvmField
    var toHoldOnPress = false

    open var worldZ = 0f
        set(value) {
            if (field == value) return
            // The NaN check runs before the field is assigned, like worldX, so a NaN is never
            // stored.
            if (value.isNaN()) {
                throw IllegalStateException("worldZ is NaN")
            }
            field = value
            // With a projector, both screen coordinates depend on depth, so a depth change
            // re-projects x and y.
            if (isProjected) projector?.let {
                super.x = it.toScreenX(worldX, value)
                super.y = it.toScreenY(worldY, value)
            }
            // A depth change can move the actor among its siblings and changes the depth factor of
            // its scale.
            if (isZOrderUpdate) {
                updateZOrder()
            }
            updateScale()
        }

    @JvmField
    var vx = 0f

    @JvmField
    var vy = 0f

    @JvmField
    var vz = 0f

    @JvmField
    val onExit = BooleanSignal()

    @JvmField
    var onTap = BooleanSignal()

    var isZOrderUpdateEnabled = false

    @JvmField
    var toDisposeOnExit = true

    /**
     * Handles of bodies made by the add*Shape methods; each of them clears the list first, so a
     * new shape replaces the old handles. frameUpdate reads index 0 for quads and point batches
     * and every index for curve batches.
     */
    var physicsBody: MutableList<Long> = ArrayList()
        private set

    /**
     * Requested scale before depth and flip are applied by updateScale; the scale getter returns
     * _scaleX.
     */
    private var _scaleX = 1.0f
    private var _scaleY = 1.0f

    /**
     * Assigned in init from the constructor argument; it becomes a child in doAdded and is taken
     * out in doRemoved.
     */
    @JvmField
    var content: DisplayObject

    var worldX = 0f
        /**
         * Updates the screen x from the projected world x.
         */
        set(value) {
            if (field == value) return
            if (value.isNaN()) {
                // The actor and script names are logged first so the failure carries context.
                Log.putString("actor.name", this.name)
                Log.putString("script.name", this.script.toString())
                throw IllegalStateException("worldX is NaN")
            }
            // Infinite values throw as well as NaN.
            if (value.isInfinite()) {
                throw IllegalStateException("worldX is infinite")
            }
            field = value
            if (isProjected) {
                // The return skips the unprojected fallback below, which runs when isProjected is
                // false or no projector is set.
                projector?.let {
                    super.x = it.toScreenX(value, worldZ)
                    return
                }
            }
            super.x = value
        }

    var worldY = 0f
        set(value) {
            if (field == value) return
            field = value
            // Uses the current worldZ; onYProjectionChange recomputes screen y when the projection
            // itself changes.
            if (isProjected) projector?.let {
                super.y = it.toScreenY(value, worldZ)
                return
            }
            super.y = value
        }

    // fires at the end of dispose()
    @JvmField
    var onDisposed = BooleanSignal()

    /**
     * Runs at each controlPoint. After dispatching onControlPoint it acts only if a script is
     * queued: with no current script it switches at once; with a current script that is not
     * running it keeps waiting; otherwise it cancels the current one and switches.
     */
    private fun processNextScript() {
        onControlPoint.dispatch(null)
        val next = nextScript
        if (next != null) {
            val script = script
            if (script != null) {
                if (!script.isRunning) return
                script.cancel()
                // The switch goes ahead only when cancelling has cleared script through
                // onScriptFinish; otherwise the queued script keeps waiting.
                if (this.script != null) return
            }
            nextScript = null
            switchScript(next)
        }
    }

    fun setLocationTransform(t: LocationTransform) {

    }

    /**
     * Disposes the actor, its script and, when it is detached, its content.
     */
    override fun dispose() {
        // The ticker setter unsubscribes the tick listener.
        if (ticker != null) {
            this.ticker = null
        }
        if (nextScript != null) {
            nextScript = null
        }
        val current = script
        if (current != null) {
            // Setting script to null afterwards also removes onScriptFinish through the script
            // observer.
            if (current.isRunning) {
                current.cancel()
            }
            script = null
        }
        super.dispose()
        val c = content
        // Content that is no longer a child of this container is disposed here, unless it is
        // disposed already.
        if (c.parent == null && !c.isDisposed) {
            content.dispose()
        }
        // onDisposed receives a "disposed" ActorEvent only after all cleanup above.
        val event = ActorEvent("disposed", this)
        onDisposed.dispatch(event)
    }

    override fun doAdded() {
        // Content is a child only while the actor is added; updateHitRectView runs after addChild
        // because it hides the view when content has no parent.
        addChild(content)
        updateHitRectView()
        if (isZOrderUpdate) {
            updateZOrder()
        }
        super.doAdded()
        // The matching removal is in doRemoved.
        projector?.projector?.onChange?.add(onYProjectionChange)
    }

    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectView()
    }

    /**
     * Tells the actor that event have occurred on it.
     */
    override fun doMotion(e: PointerEvent) {
        e.preventDefault = true
        // A pointer event with index above 0 that is not part of a drag is captured and clears the
        // press. It never reaches the scripts or tap handling.
        if (e.actionIndex > 0 && !isDragged) {
            e.isCaptured = true
            dragStartPoint = null
            return
        }
        if (e.isDownAction) {
            // The press point is in local coordinates; its observer dispatches onPressChange, and
            // isPressed reports whether it is set.
            dragStartPoint = Point2(e.localX, e.localY)
            isHorizontalDragged = false
            isVerticalDragged = false
            // Only one drag script runs at a time; its finish handler clears the field so a later
            // press can create a new one.
            if (dragScript == null) {
                createDragScript?.let {
                    val newDragScript = it.invoke(this) as Actor2dScript
                    newDragScript.onFinishSignal.add {
                        dragScript = null
                    }
                    dragScript = newDragScript
                    newDragScript.start()
                }
            }
        } else if (e.isMoveAction) {
            // Both drag flags are taken from the event's flags on every move.
            isHorizontalDragged = e.isPressed
            isVerticalDragged = e.isConsumed
        } else if (e.isUpAction) {
            dragStartPoint = null
        }

        // The script's play state is refreshed before it receives the event.
        updateScriptPlayState()
        (script as? Actor2dScript)?.dispatchEvent(e)
        // An up with no drag counts as a tap; isDragged reads the flags left by the last move.
        if (e.isUpAction && !isDragged) {
            tap(e)
        }
    }

    override fun doRemoved() {
        val c = content
        // Content is removed only if it is still attached.
        if (c.parent != null) {
            removeChild(c)
        }
        projector?.projector?.onChange?.remove(onYProjectionChange)
        super.doRemoved()
    }

    open protected fun doScriptFinish(script: Script) {}

    override fun doStageRemoved() {
        super.doStageRemoved()

        // Disposes on leaving the stage only when autodispose is on and the actor is not disposed
        // yet.
        if (autodispose && !isDisposed) {
            dispose()
        }
    }

    fun getContainer(): DisplayObjectContainer {
        // The cast throws ClassCastException when content is not a container.
        return content as DisplayObjectContainer
    }

    fun getCurrentScript(): Script? {
        return script?.current
    }

    /**
     * -1 or 1
     */
    val directionSign: Int
        get() = if (direction != 2 && direction != 3) -1 else 1

    fun getScreenX(): Float {
        return super.x
    }

    /**
     * Sets this actor screen x by the actor world x coordinate.
     */
    fun setScreenX(v: Float) {
        // Inverts the projection at the current worldZ; the worldX setter then projects it back to
        // about v.
        if (isProjected) projector?.let {
            worldX = it.toWorld(v, worldZ)
            return
        }
        worldX = v
    }

    /**
     * Returns this actor screen y coordinate.
     */
    fun getScreenY(): Float {
        return super.y
    }

    /**
     * Sets this actor screen y by the actor world y coordinate.
     */
    fun setScreenY(v: Float) {
        if (isProjected) projector?.let {
            // Y goes through the inner projector's toWorldY, while x uses the ActorProjector's
            // toWorld.
            worldY = it.projector.toWorldY(v, worldZ)
            return
        }
        worldY = v
    }

    /**
     * Screen position of the actor, set through the world coordinates.
     */
    var screenPosition: Point2
        get() {
            return Point2(getScreenX(), getScreenY())
        }
        set(v) {
            setScreenX(v.x)
            setScreenY(v.y)
        }

    fun getScreenScale(): Float {
        // Requested scale times depth factor; the flip sign is not included.
        return scale * zScale
    }

    fun getSoundPan(): Float {
        val v = Point2()
        localToGlobal(v, v)
        // Maps the actor origin's global x across the stage width to -1..1: x 0 gives -1, half the
        // width gives 0, the full width gives 1.
        return v.x / requireStage().width * 2 - 1
    }

    val zScale: Float
        /**
         * This is sugar method - uses projector scale method.
         */
        get() {
            // A non-NaN virtualWorldZ replaces worldZ; unlike updateScale, isProjected is not
            // consulted here.
            projector?.projector?.let {
                return it.zScale(if (!virtualWorldZ.isNaN()) virtualWorldZ else worldZ)
            }
            return 1f
        }

    fun getWorldPosition(): Vector3 {
        return Vector3(worldX, worldY, worldZ)
    }

    fun setWorldPosition(v: Vector3) {
        // Each assignment re-projects; z goes last so the final screen position uses the new
        // depth.
        worldX = v.x
        worldY = v.y
        worldZ = v.z
    }

    var worldPositionXY: Point2
        get() {
            return Point2(worldX, worldY)
        }
        set(v) {
            worldX = v.x
            worldY = v.y
        }

    var worldPositionXZ: Point2
        get() {
            return Point2(worldX, worldZ)
        }
        set(v) {
            worldX = v.x
            worldZ = v.y
        }

    val isDragged: Boolean
        get() = isHorizontalDragged || isVerticalDragged

    var isFlipX by DelegateFactory.observable(false) {
        flipX = it
        updateScale()
        onFlipX.dispatch()
    }

    fun isPressed(): Boolean {
        return dragStartPoint != null
    }

    /**
     * isPlay is the requested flag; updatePlayState copies it into isPlayState and, being open,
     * can be overridden.
     */
    var isPlay by DelegateFactory.observable(true) {
        onPlayChange.dispatch(it)
        updatePlayState()
    }

    /**
     * Attaches or detaches the tick listener and the script play state; doPlayStateChange is
     * skipped while isAddingToStage is true.
     */
    open var isPlayState by DelegateFactory.observable(true) { value ->
        if (value) {
            ticker?.onTick?.add(onTickerTick)
        } else {
            ticker?.onTick?.remove(onTickerTick)
        }
        updateScriptPlayState()
        if (!isAddingToStage) {
            doPlayStateChange(value)
        }
    }

    @JvmField
    var onFlipX = rs.core.event.NoArgSignal()

    @JvmField
    var onDirectionChange = EventSignal()

    /**
     * Together with mcDirection, decides whether updateScale mirrors the actor; 2 and 3 give
     * directionSign 1.
     */
    open var direction by DelegateFactory.observable(2) {
        updateScale()
        onDirectionChange.dispatch()
    }

    @JvmField
    var onPressChange = EventSignal()

    var dragStartPoint: Point2? by DelegateFactory.observable<Point2?>(null) {
        onPressChange.dispatch()
    }
        private set

    var onPlayChange = BooleanSignal()

    /**
     * The setter applies one value to both axes; the getter returns only the x value.
     */
    override var scale: Float
        get() {
            return _scaleX
        }
        set(value) {
            _scaleX = value
            _scaleY = value
            updateScale()
        }

    var mcDirection by DelegateFactory.observable(2) {
        updateScale()
    }

    fun requireProjector(): Projector {
        // Throws IllegalStateException with "stage missing" when no projector or inner projector
        // is set.
        return checkNotNull(projector?.projector) { "stage missing" }
    }

    /**
     * Moves the finish listener from the old script to the new one and pushes the current play
     * state to the new one.
     */
    var script: Script? by DelegateFactory.observingChange<Script?>(null) { oldScript, newScript ->
        oldScript?.onFinishSignal?.remove(onScriptFinish)
        newScript?.onFinishSignal?.add(onScriptFinish)
        updateScriptPlayState()
    }

    fun runNextScript(s: Script) {
        // Queues s behind a running script instead of replacing it, unless isIdle is set.
        startScript(s, true)
    }

    fun runScript(s: Script, l: ((Script) -> Unit)? = null) {
        // Replaces the current script at once; l runs when s finishes, or right away if s is
        // already current or queued.
        s.isPlaySimulation = isPlaySimulation
        startScript(s, false, l)
    }

    fun setDobX(f: Float) {
        // Writes the display x directly, leaving worldX unchanged.
        super.x = f
    }

    fun setDobY(f: Float) {
        super.y = f
    }

    /**
     * The getter returns the effective display scale while the setter stores the requested one:
     * setting 2 under a depth factor of 0.5 reads back 1.
     */
    override var scaleX: Float
        get() {
            return super.scaleX
        }
        set(value) {
            _scaleX = value
            updateScale()
        }

    override var scaleY: Float
        get() {
            return super.scaleY
        }
        set(value) {
            _scaleY = value
            updateScale()
        }

    val isZOrderUpdate: Boolean
        get() {
            // Z order is maintained when enabled or when the parent is a ZOrderContainer.
            return isZOrderUpdateEnabled || parent is ZOrderContainer
        }

    /**
     * NaN means updateZOrder ranks the actor by worldZ instead.
     */
    override var pseudoZ by DelegateFactory.observable(Float.NaN) {
        if (isZOrderUpdate) updateZOrder()
    }

    /**
     * When not NaN, it replaces worldZ for the depth factor only; position still uses worldZ.
     */
    var virtualWorldZ by DelegateFactory.observable(Float.NaN) {
        updateScale()
    }

    var isHitRectVisible by DelegateFactory.observable(false) {
        updateHitRectView()
    }

    /**
     * Reflects worldZ in the z order and in the scale of the actor.
     */
    fun reflectZ() {
        updateZOrder()
        updateScale()
    }

    protected open fun doExited() {

    }

    protected open fun doPlayStateChange(playState: Boolean) {}

    /**
     * Sugar method default implementation does nothing.
     */
    protected open fun doTap(e: PointerEvent) {}

    /**
     * Adds a 2d physics body with a box shape sized by the content.
     */
    fun addBoxShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        inertiaScale: Float = 0f
    ) {
        // Only ColorQuad content can get a box; other content throws IllegalStateException.
        val quad = content as? ColorQuad ?: error("Required value was null.")
        // Only the handle list is emptied; the new body replaces the old handles.
        physicsBody.clear()
        val renderStage = checkNotNull(stage)
        val bridge = Physics.engine.getPhysics()
        // The body is placed at the quad centre, matching how frameUpdate reads it back.
        val offset = Point2(quad.width, quad.height).rotated(rotation).scale(0.5f)
        val body = bridge.createBody(
            renderStage.timeKey,
            worldX + offset.x,
            worldY + offset.y,
            rotation,
            friction,
            restitution,
            linearDamping,
            angularDamping,
            inertiaScale
        )
        bridge.addBoxShape(body, quad.width, quad.height, density)
        physicsBody.add(body)
    }

    /**
     * Adds a 2d physics body with a convex shape built from the content points.
     */
    fun addConvexShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        inertiaScale: Float = 0f
    ) {
        // Only PointBatch content can get a convex shape; other content throws
        // IllegalStateException.
        val shape = (content as? PointBatch) ?: error("Required value was null.")
        physicsBody.clear()
        val renderStage = checkNotNull(stage)
        val bridge = Physics.engine.getPhysics()
        val body = bridge.createBody(
            renderStage.timeKey,
            worldX,
            worldY,
            rotation,
            friction,
            restitution,
            linearDamping,
            angularDamping,
            inertiaScale
        )

        // Points are flattened as x,y pairs: (0,0), (10,0), (0,10) become [0, 0, 10, 0, 0, 10].
        val vertices = FloatArray(shape.points.size * 2) { i ->
            if (i % 2 == 0) shape.points[i / 2].x else shape.points[i / 2].y
        }

        bridge.addConvexShape(body, vertices, density)
        physicsBody.add(body)
    }

    /**
     * Indexes into both actors' body lists, so each index must exist; returns the joint handle.
     */
    fun addJointBall(actorB: Actor, aIndex: Int, bIndex: Int, anchorA: Point2, anchorB: Point2): Long {
        val bridge = Physics.engine.getPhysics()
        return bridge.createJointBall(
            physicsBody[aIndex],
            actorB.physicsBody[bIndex],
            anchorA.x,
            anchorA.y,
            anchorB.x,
            anchorB.y
        )
    }

    /**
     * Adds 2d rope shape to the actor, one body per rope point.
     * @see removeShape
     */
    fun addRopeShape(blockSize: Float, density: Float, isConstrainedFirstBlock: Boolean = false) {
        val rope = content as? CurveBatch ?: error("Required value was null.")

        // A rope needs at least two points; fewer throws IllegalStateException.
        check(rope.points.size > 1)
        physicsBody.clear()
        val renderStage = checkNotNull(stage)
        val bridge = Physics.engine.getPhysics()
        rope.points.forEachIndexed { i, p ->
            val body = bridge.createBody(
                renderStage.timeKey,
                p.x,
                p.y,
                0f
            )
            bridge.addBoxShape(
                body,
                blockSize,
                blockSize,
                if (isConstrainedFirstBlock && i == 0) 0f else density
            )
            physicsBody.add(body)
        }

        for (i in 0 until rope.points.size - 1) {
            // Neighbouring bodies are joined at the segment midpoint: points (0,0) and (10,0) give
            // anchor (5,0) on the first body and (-5,0) on the second.
            val point = (rope.points[i + 1] - rope.points[i]).scale(0.5f)
            bridge.createJointBall(
                physicsBody[i],
                physicsBody[i + 1],
                point.x,
                point.y,
                -point.x,
                -point.y
            )
        }
    }

    /**
     * Applies torque force for the attached bodies. Does nothing if no body is attached.
     */
    fun applyTorque(force: Float) {
        val bridge = Physics.engine.getPhysics()
        // Applies the same torque to each stored body.
        physicsBody.forEach { bd -> bridge.applyTorque(bd, force) }
    }

    /**
     * Sugar method to setup auto size and hit area for the actor, usually based on the actor content.
     */
    @JvmOverloads
    fun autoSizeAndHitArea(hitAreaMinWidth: Int = -1, hitAreaMinHeight: Int = -1) {
        // The default minimum is device density times 30, so density 2 gives 60.
        val hmw = if (hitAreaMinWidth == -1) (Device.density * 30).toInt() else hitAreaMinWidth
        val hmh = if (hitAreaMinHeight == -1) (Device.density * 30).toInt() else hitAreaMinHeight
        val sz = Point2()
        DisplayUtil.measureInto(content, sz)
        // Size is the measured content times scale, while the hit rect below is in unscaled local
        // units centred on the origin.
        width = sz.x * scale
        height = sz.y * scale
        // With content 20x20, scale 2 and minimum 60, width becomes 40 and the hit side is max(20,
        // 30) = 30, giving a rect at (-15, -15) sized 30x30.
        sz.x = max(sz.x, hmw / scale)
        sz.y = max(sz.y, hmh / scale)
        hitRect = Rect2(-sz.x / 2.0f, -sz.y / 2.0f, sz.x, sz.y)
    }

    fun buildClipRectFromBounds(rect: Rect2? = null): Rect2 {
        // Bounds 40x20 at scale 2 become 80x40, giving Rect2(-40, -40, 80, 20).
        val b = (rect ?: bounds).scaled(scale)
        return Rect2(-b.width / 2, -b.height, b.width, b.height / 2)
    }

    /**
     * Removes attached shape(s) to the actor.
     */
    fun removeShape() {
        // Once the list is empty, frameUpdate and applyTorque stop acting on bodies.
        physicsBody.clear()
    }

    fun controlPoint() {
        processNextScript()
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)

        // With bodies attached, the actor is moved from the physics transform; without them, this
        // step is skipped.
        if (physicsBody.isNotEmpty()) {
            val bridge = Physics.engine.getPhysics()
            when (val c = content) {
                is ColorQuad -> {
                    // Transform entries 0, 1 and 2 are x, y and rotation; the half-size offset at
                    // the body rotation reverses the one added in addBoxShape.
                    val bt = bridge.getBodyTransform(physicsBody[0]) ?: error("Required value was null.")
                    val offset =
                        Point2(c.width, c.height).rotated(bt[2]).scale(0.5f)
                    this.worldX = bt[0] - offset.x
                    this.worldY = bt[1] - offset.y
                    this.rotation = bt[2]
                }

                is PointBatch -> {
                    val bt = bridge.getBodyTransform(physicsBody[0]) ?: error("Required value was null.")
                    this.worldX = bt[0]
                    this.worldY = bt[1]
                    this.rotation = bt[2]
                }

                is CurveBatch -> {
                    val proj = c.projector
                    val container = c.container

                    for (i in 0 until physicsBody.size) {
                        val transform = bridge.getBodyTransform(physicsBody[i]) ?: error("Required value was null.")
                        // Body x and y are projected as world x and world z (y 0), converted to
                        // global through the rope container, and stored as point i.
                        val point = container.localToGlobal(proj.project(Vector3(transform[0], 0f, transform[1])))
                        c.points[i] = point
                    }
                }

            }
        }
    }

    open fun tick(dt: Long) {
        // Ticking a disposed actor throws IllegalStateException.
        check(!isDisposed)
        script?.tick(dt)
    }

    /**
     * Update actor play state based on this `isPlay`(sugar method).
     */
    open fun updatePlayState() {
        isPlayState = isPlay
    }

    private fun startScript(nextScript: Script, z: Boolean, callback: ((Script) -> Unit)? = null) {
        // A script already current or queued is not restarted; only the callback runs.
        if (script == nextScript || this.nextScript == nextScript) {
            callback?.invoke(nextScript)
            return
        }
        // A previously queued script is cancelled and dropped before anything else.
        if (this.nextScript != null) {
            this.nextScript?.cancel()
            this.nextScript = null
        }
        val script = this.script
        // Queues only for runNextScript, and only while the current script is running and the
        // actor is not idle.
        if (z && script != null && script.isRunning && !isIdle) {
            this.nextScript = nextScript
            return
        }
        // addOnce means the callback runs on the first finish signal only.
        nextScript.onFinishSignal.addOnce {
            callback?.invoke(nextScript)
        }
        switchScript(nextScript)
    }

    private fun switchScript(newScript: Script) {
        val current = script
        if (current != null) {
            // Clearing script before cancel makes onScriptFinish ignore the old script, so it
            // neither calls doScriptFinish nor starts the queued one.
            script = null
            current.cancel()
        }
        script = newScript
        // The script is attached before it starts.
        newScript.attach(this)
        newScript.start()
    }

    /**
     * Updates scale x and y of this actor from its own scale, direction, flip and projection.
     */
    private fun updateScale() {
        // content faces the other way than the requested direction
        val isReversed = direction != mcDirection && (direction == 1 || direction == 2)
        // Flip and reversal cancel out: direction 1 with mcDirection 2 is reversed, and adding
        // isFlipX then leaves the actor unflipped.
        val isFlipped = flipX != isReversed

        // The depth factor is 1 when not projected or without a projector.
        val zk = if (isProjected) projector?.let {
            it.projector.zScale(if (!virtualWorldZ.isNaN()) virtualWorldZ else worldZ)
        } ?: 1f else 1f
        super.scaleX = _scaleX * zk * if (isFlipped) -1f else 1f
        super.scaleY = _scaleY * zk
    }

    /**
     * Creates the outline lazily when the view is wanted and a hit rect exists, then adds or
     * removes it and copies the hit rect geometry.
     */
    private fun updateHitRectView() {
        val hr = hitRect
        var showHitRect = isHitRectVisible && hr != null
        var hitRectView = hitRectView
        if (showHitRect != (hitRectView != null)) {
            if (showHitRect) {
                if (hitRectView == null) {
                    hitRectView = RectOutline()
                    hitRectView.color = 0xff9600
                    hitRectView.alpha = 0.5f
                    this.hitRectView = hitRectView
                }
            } else {
                this.hitRectView = null
                hitRectView = null
            }
        }
        if (hitRectView != null) {
            // The outline stays hidden while content is not attached, that is, while the actor is
            // not added.
            if (showHitRect && content.parent == null) showHitRect = false
            if ((hitRectView.parent != null) != showHitRect) {
                if (showHitRect) {
                    addChild(hitRectView)
                } else {
                    removeChild(hitRectView)
                }
            }
            // Geometry is recopied on each call so the outline follows hit rect changes.
            if (hitRectView.parent != null && hr != null) {
                hitRectView.x = hr.x
                hitRectView.y = hr.y
                hitRectView.width = hr.width
                hitRectView.height = hr.height
            }
        }
    }

    private val onYProjectionChange = object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            // Recomputes screen y from the world position; checkNotNull throws if the projector
            // has been cleared.
            super@Actor.y = checkNotNull(projector).toScreenY(worldY, worldZ)
        }
    }

    /**
     * References script finish event
     */
    private val onScriptFinish: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val value = e as Script
            // The listener removes itself on first use.
            value.onFinishSignal.remove(this)
            // Only the current script is handled; a script already replaced through switchScript
            // is ignored here.
            if (script == value) {
                script = null
                doScriptFinish(value)
                // A cancelled script does not promote the queued one; processNextScript covers
                // that path.
                if (!value.isCancelled) {
                    val next = nextScript
                    if (next != null) {
                        nextScript = null
                        switchScript(next)
                    }
                }
            }
        }
    }

    private val onTickerTick: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTime((e as Number).toLong())
        }

        private fun onTime(dt: Long) {
            // Ticks that arrive after disposal are dropped, so the check in tick is not hit from
            // here.
            if (isDisposed) return
            // The frame's delta carried by the event is passed to tick, as scripts and subclasses
            // take a delta.
            tick(dt)
        }
    }

    private fun updateScriptPlayState() {
        // Copies play state to the current script, if any.
        val isPlay = isPlayState
        script?.setPlay(isPlay)
    }

    open fun exited() {
        doExited()
        val event = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(event)
        // Disposes after onExit listeners have run, when toDisposeOnExit is set.
        if (toDisposeOnExit && !this.isDisposed) {
            dispose()
        }
    }

    /**
     * Handles a tap: notifies [doTap], the running script and [onTap].
     */
    fun tap(e: PointerEvent) {
        // doMotion set preventDefault to true; a tap resets it before the handlers run.
        e.preventDefault = false
        doTap(e)
        (script as? Actor2dScript)?.propagateEvent(e)
        onTap.dispatch(e)
    }

    /**
     * Updates z order for this actor when it has a parent.
     * Actor is relocated to the correct depth to avoid overlaying by actors that are in front of this actor in the render list.
     */
    fun updateZOrder() {
        // Siblings are ordered by descending z: children with z [5, 2, 4(this)] move this actor to
        // index 1, giving [5, 4, 2].
        val ownZ = if (!pseudoZ.isNaN()) pseudoZ else worldZ
        val parent = parent ?: return
        val index = parent.children.indexOf(this)
        if (index == -1) severe("child is not inside parent")
        var depth = index
        // Moves back past earlier siblings with lower z, stopping at the first with equal or
        // higher z.
        var i = index
        while (i != 0) {
            i--
            val q = parent.getChildAt(i)
            if (!q.isVisible) continue
            // Invisible siblings and non-actor siblings without pseudoZ are skipped and neither
            // stop nor move the scan.
            val z = if (!q.pseudoZ.isNaN()) q.pseudoZ else (q as? Actor)?.worldZ ?: continue
            if (ownZ > z) {
                depth = i
            } else {
                break
            }
        }
        val size = parent.children.size
        var ii = index
        // Then moves forward past later siblings with higher z, stopping at the first with equal
        // or lower z.
        while (ii != size - 1) {
            ii++
            val q = parent.getChildAt(ii)
            if (!q.isVisible) continue
            val z = if (!q.pseudoZ.isNaN()) q.pseudoZ else (q as? Actor)?.worldZ ?: continue
            if (!(ownZ < z)) break
            depth = ii
        }
        // Re-adding at depth moves the actor only when its index changes.
        if (index != depth) {
            parent.addChildAt(this, depth)
        }
    }

    /**
     * Adds 2d rope shape to the actor, one body per rope point, and returns the created joints.
     * @see removeShape
     */
    fun addRopeShape(
        blockSize: Float,
        density: Float,
        anchor: Point2,
        linearDamping: Float = 0f,
        isEnd: Boolean = false,
        isConstrainedFirstBlock: Boolean = false
    ): ArrayList<Long> {
        // Only RopeBatch content is accepted; it also needs at least two points.
        val rope = content as? RopeBatch ?: error("Required value was null.")
        check(rope.points.size > 1)
        physicsBody.clear()
        val renderStage = checkNotNull(stage)
        val bridge = Physics.engine.getPhysics()
        // Bodies are created at rotation 0 with friction 0, restitution 1 and the given linear
        // damping, following the argument order of addBoxShape.
        rope.points.forEachIndexed { i, p ->
            val body = bridge.createBody(
                renderStage.timeKey,
                p.x,
                p.y,
                0f,
                0f,
                1f,
                linearDamping
            )
            bridge.addBoxShape(
                body,
                blockSize,
                blockSize,
                if (isConstrainedFirstBlock && i == 0) 0f else density
            )
            physicsBody.add(body)
        }
        val list = ArrayList<Long>()
        for (i in 0 until rope.points.size - 1) {
            if (isEnd) {
                // mul alternates -1 for even i and 1 for odd i, so pair 0 uses -anchor on both
                // bodies, pair 1 uses +anchor, and so on.
                val mul = i % 2 * 2f - 1f
                list.add(
                    bridge.createJointBall(
                        physicsBody[i],
                        physicsBody[i + 1],
                        anchor.x * mul,
                        anchor.y * mul,
                        anchor.x * mul,
                        anchor.y * mul
                    )
                )
            } else {
                // Otherwise each pair uses the anchor on the first body and its negation on the
                // second.
                list.add(
                    bridge.createJointBall(
                        physicsBody[i],
                        physicsBody[i + 1],
                        anchor.x,
                        anchor.y,
                        -anchor.x,
                        -anchor.y
                    )
                )
            }
        }
        // Joint handles are listed in the order of the point pairs.
        return list
    }

    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            if (dob is Actor) {
                return dob.worldZ
            }
            return dob.pseudoZ
        }
    }

    init {
        // A null content argument throws RuntimeException, so content is set after construction.
        if (dob !== null) {
            content = dob
        } else throw RuntimeException("dob is null")
    }

    /**
     * The JVM names keep these functions apart from the setter and getter methods generated for
     * the properties of the same name.
     */
    @JvmName("setFlipXFn") fun setFlipX(value: Boolean) { isFlipX = value }
    @JvmName("isFlipXFn") fun isFlipX(): Boolean = isFlipX
    @JvmName("setWidthFn") fun setWidth(value: Float) { width = value }
    @JvmName("setWorldXFn") fun setWorldX(value: Float) { worldX = value }
    @JvmName("setWorldZFn") fun setWorldZ(value: Float) { worldZ = value }
    @JvmName("setPseudoZFn") fun setPseudoZ(value: Float) { pseudoZ = value }
    @JvmName("setDirectionFn") fun setDirection(value: Int) { direction = value }
    @JvmName("setWorldPositionXZFn") fun setWorldPositionXZ(value: Point2) { worldPositionXZ = value }
}
