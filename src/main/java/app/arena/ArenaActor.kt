package app.arena

import landscape.spine.SpineActor
import camera.CameraTransform
import color.createColorTransform
import color.mixColors
import color.multiplyColorTransforms
import color.tintColorTransform
import time.units.DelegateFactory
import geometry.Point2
import geometry.Rect2
import kotlin.math.abs
import kotlin.random.Random
import random.RandomUtil
import report.CrashReporter
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import script.Script
import util.Bounds
import app.thread.Clock
import debug.DebugFlags
import util.DirectionUtils
import yo.lib.mp.gl.landscape.context.ColorContext
import scene.UpdateDelta
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask

open class ArenaActor(
    private val arena: BaseArena,
    spineObject: SpineObject?
) : SpineActor(arena.landscapeView.context, spineObject ?: SpineObject(arena.spineManager)) {
    private var lastWorldZ = 0f
    private var loadTask: CompositeTask? = null

    private var isPlayable = false

    private var _projector: ActorProjector? by DelegateFactory.nullableObservable(null)
    val arenaSoundPlayer = ArenaSoundPlayer(this)

    private val levelChangeEvent = Signal<Level.Id>()

    var lightFraction: Float by DelegateFactory.observable(Float.NaN) {
        updateColorTransform2()
    }

    private var tintColor = 0xffffff

    var levelId: Level.Id by DelegateFactory.observable(Level.Id.UNDEFINED_ID) { value ->
        if (name == "cat" && DebugFlags.isDebug)
        {
            severe("levelId change for cat value=$value")
        }
        if (value != Level.Id.UNDEFINED_ID)
        {
            worldZ = getLandscapeInfos().getLevel(value).worldZ
            updateColorTransform2()

        }
        levelChangeEvent.dispatch(value)
    }

    open val isRenderable: Boolean = true

    // Bounds scaled by zScale and mirrored by direction; read only
    private val screenBounds = object: Rect2 {
        override var left: Float
            get() = (if (direction != flipMode) bounds.right else bounds.left) * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var top: Float
            get() = (if (direction != 3) bounds.top else bounds.bottom) * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var width: Float
            get() = bounds.width * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var height: Float
            get() = bounds.height * zScale
            set(value) { throw IllegalStateException("Read only") }

    }

    constructor(arena: BaseArena) : this(arena, null)

    open fun isPlayableFlag(): Boolean {
        return this.isPlayable
    }

    protected open fun onInitialized() {
        var skinName = skin
        if (skinName != null) {
            if (spineObject.isLoaded && !spineObject.isDisposed) {
            spineObject.skeleton.setSkin(skinName)
            }
            spineObject.skeleton.setToSetupPose()
        }
        onLoaded()
    }

    protected open fun onLoaded(){
    }

    fun getArena(): BaseArena {
        return this.arena
    }


    fun getLevelViewInfo(): Level {
        return getLandscapeInfos().getLevel(this.levelId)
    }

    fun getLandscapeInfos(): LandscapeInfos {
        return this.arena.landscapeInfos
    }


    fun getColorContext(): ColorContext {
        return this.landscape.context.lighting.colorContext
    }

    fun getSettings(): Settings {
        return this.arena.settings
    }

    fun getCameraTransform(): CameraTransform {
        return this.arena.cameraTransform
    }

    fun getViewportX(side: Int): Float {
        return arena.viewportGeometry.sideX(arena.viewport, side)
    }

    fun getViewportY(side: Int): Float {
        return arena.viewportGeometry.sideY(arena.viewport, side)
    }

    fun getOffViewportWorldX(side: Int = 0, worldZ: Float = Float.NaN): Float {
        var viewportSide = side
        // A side of 0 means the side opposite the facing direction, so the actor is placed just
        // off the edge it walks in from.
        if (viewportSide == 0) {
            viewportSide = DirectionUtils.opposite(direction)
        }
        if (screenBounds.width.isNaN() || screenBounds.width.isInfinite()) {
            throw IllegalStateException("screenBounds.width is invalid, $name")
        }
        // Shifts by the left bound so the whole sprite, not its pivot, sits past the viewport
        // edge; on side 1 the width is also subtracted so the right edge clears it.
        var screenX = getViewportX(viewportSide) - screenBounds.left
        if (viewportSide == 1) {
            screenX += -screenBounds.width
        }
        var z = worldZ
        // Without an explicit depth, an actor on a level takes the level's depth at that screen x,
        // otherwise its current worldZ.
        if (z.isNaN()) {
            z = if (levelId != Level.Id.UNDEFINED_ID) {
                getLevelViewInfo().worldZAt(screenX)
            } else {
                this.worldZ
            }
        }
        val result = requireProjector().toWorldX(screenX, z)
        if (result.isNaN()) {
            throw IllegalStateException("result is NaN")
        }
        return result
    }

    fun getOffViewportWorldY(side: Int, worldZ: Float = Float.NaN): Float {
        // Only sides 3 and 4 are accepted here; any other value throws.
        if (side != 3 && side != 4) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val screenY = getViewportY(side) - screenBounds.top
        // On side 3 the height is subtracted so the whole sprite lies beyond that edge.
        val y = if (side == 3) screenY + -screenBounds.height else screenY
        return requireProjector().toWorldY(y, if (worldZ.isNaN()) this.worldZ else worldZ)
    }

    fun getViewportSideWorldX(side: Int, worldZ: Float = Float.NaN): Float {
        return this.arena.viewportSideWorldX(side, if (worldZ.isNaN()) this.worldZ else worldZ)
    }

    fun getViewportWorldXRange(worldZ: Float = Float.NaN): Bounds {
        return Bounds(this.getViewportSideWorldX(1, worldZ), this.getViewportSideWorldX(2, worldZ))
    }

    fun hasStartAnimation(): Boolean {
        return spineObject.state.hasAnimation(resolveAnimationName("start_" + DirectionUtils.directionName(1))) || spineObject.state.hasAnimation(resolveAnimationName("start"))
    }

    fun releaseResources() {
        if (isDisposed) return
        script?.cancel()
        resetState()
    }

    override fun dispose() {
        super.dispose()
        var loadTask = this.loadTask
        if (loadTask != null && loadTask.isRunning) loadTask.cancel()
        this.loadTask = null
    }

    override fun doAdded() {
        super.doAdded()
        spineObject.setPlaying(isPlayState())
        landscapeView.context.onChange.add(this::onLandscapeContextChange)
        if (isLoaded) {
            updateColorTransform2()
        }
        Clock.threadController().post { DebugFlags.showActorPivotsSignal.add(this::onShowActorPivotsChange) }
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        Clock.threadController().post { DebugFlags.showActorPivotsSignal.remove(::onShowActorPivotsChange) }
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivot()
    }

    override var projector: ActorProjector?
        get() {
            val u = this._projector
            // With no stored projector a new ArenaActorProjector is built on each read when
            // projection is enabled; it is not stored.
            return if (u == null)
            {
                if (this.landscapeView.isProjectionEnabled) {
                    val u2 = ArenaActorProjector(this, this.arena.landscapeView.projection)
                    u2
                } else {
                    null
                }
            } else {
                u
            }
        }
        set(value) {
            this._projector = value
        }

    override var worldZ: Float
        get() {
            return super.worldZ
            }
        set(value) {
            // Setting the same depth again is a no-op, so no color update runs.
            if (value == super.worldZ)
            {
                return
            }
            if (!value.isNaN())
            {
                super.worldZ = value
                // Colors are recomputed only after depth drifts more than 50 from the last
                // recomputed depth, e.g. 100 to 140 skips, 100 to 160 updates and records 160.
                if (abs(this.lastWorldZ - value) > 50.0f)
                {
                    this.lastWorldZ = value
                    updateColorTransform2()
                }
            } else {
                // NaN depth is rejected because it would poison projection and color math.
                throw IllegalStateException("Check failed.".toString())
            }
        }

    override var isVisible: Boolean
        get() {
            return super.isVisible
            }
        set(value) {
            if (super.isVisible != value)
            {
                super.isVisible = value
                // Colors are refreshed only when becoming visible while on a stage; hidden actors
                // skip the work.
                if (value && stage != null)
                {
                    updateColorTransform2()
                }
            }
        }


    fun loadAsync(onLoaded: ((ArenaActor) -> Unit)? = null): CompositeTask? {
        // Already-loaded objects run the callback at once and return null instead of a task.
        return if (spineObject.isLoaded)
        {
            onLoaded?.invoke(this)
            return null
        }
        else {
            startLoadTask { loadInternal(this, onLoaded) }
        }

    }

    private fun loadInternal(o: ArenaActor, onLoaded: ((ArenaActor) -> Unit)? = null) {

        // A disposed actor silently skips initialization and the callback.
        if (o.isDisposed) {
            return
        }
        if (!o.isLoaded) {
            o.applyLandscapeInfo(o.landscape.info)
            val stage = o.landscape.stage
            if (stage != null)
            {
                o.ticker = o.landscape.renderer.ticker
                // Starts hidden; activate() makes it visible.
                o.isVisible = false
                o.isLoaded = true
                o.spineObject.skeleton.setToSetupPose()
                o.onInitialized()
                o.onLoad.dispatch(o)
            } else {
                val reporter = CrashReporter
                reporter.setCustomKey("landscape.isDisposed", o.landscape.isDisposed)
                reporter.setCustomKey("isDisposed", o.isDisposed)
                reporter.setCustomKey("hasParent", o.parent != null)
                // A missing stage is fatal only while the landscape is alive; after disposal it is
                // logged and the callback is skipped.
                if (!o.landscape.isDisposed) {
                    throw IllegalStateException("landscape.stage missing")
                } else {
                    reporter.logException(IllegalStateException("landscape.stage missing because landscape is already disposed"))
                    return
                }
            }
        }
        onLoaded?.invoke(o)
    }

    private fun startLoadTask(callback: () -> Unit): CompositeTask {
        if (landscape.isDisposed) {
            throw IllegalArgumentException("Failed requirement.".toString())
        } else {
            // Load tasks must be created on the renderer thread.
            landscape.renderer.threadController.checkThread()
            var task = loadTask
            // An existing task is reused: if running, the callback waits for its finish; if
            // finished and not cancelled, it runs now; if cancelled, nothing runs and the same
            // task is returned.
            if (task != null) {
                if (!task.isFinished) {
                    task.onFinishSignal.add { invokeCallbackOnFinish(callback, it) }
                } else if (!task.isCancelled) {
                    if (task is SpineObjectLoadTask) {
                        var spineActor = task.spineObject
                            ?: throw IllegalStateException("Required value was null.".toString())
                        if (!spineActor.isLoaded) {
                            throw IllegalStateException("Check failed.".toString())
                        }
                    }
                    callback()
                }
                return task
            }
            val task1: CompositeTask
            val uri = landscape.rootUrl + "/" + spineName + ".zip"
            // Bundled assets load through SpineObjectLoadTask into this spineObject; other roots
            // are downloaded.
            val isAssets = uri.startsWith("assets://")
            if (isAssets) {
                var o = SpineObjectLoadTask(spineObject.spineManager, uri, skeletonName, atlasName, spineObject)
                task1 = o
                val texturePath = spineTexturePath
                if (texturePath != null) {
                    o.texturePath = texturePath
                }
            } else {
                task1 = SpineDownloadForLandscapeTask(
                    landscape,
                    spineObject.spineManager,
                    skeletonName,
                    atlasName,
                    uri,
                    0
                )
            }
            task1.setOnFinishCallbackFun {  onLoadTaskFinished(task1, isAssets, this, callback) }
            task1.start()
            this.loadTask = task1
            return task1
        }
    }

    private fun onLoadTaskFinished(
        task: CompositeTask,
        isAssets: Boolean,
        o: ArenaActor,
        callback: () -> Unit
    ) {
        // Failed or cancelled loads never invoke the callback.
        if (task.isSuccess) {
            var spineActor = if (isAssets) {
                var t = task as SpineObjectLoadTask
                o.isCachedSkeletonLoad = t.isCachedSkeletonLoad
                t.spineObject
            } else {
                (task as SpineDownloadForLandscapeTask).loadedSpineObject
            }
            if (spineActor == null) {
                throw IllegalStateException("Required value was null.".toString())
            }
            if (spineActor.isDisposed) {
                throw IllegalStateException("Check failed.".toString())
            }
            if (!spineActor.isLoaded) {
                throw IllegalStateException("Check failed.".toString())
            }
            // Final setup is posted to the landscape thread rather than run in the task's finish
            // callback.
            o.landscape.threadController.post { finishLoad(o, callback) }
        }
    }

    private fun finishLoad(
        o: ArenaActor,
        callback: () -> Unit
    ) {
        // Disposal between posting and running this throws instead of touching a dead object.
        if (o.isDisposed) {
            throw IllegalStateException("Check failed.".toString())
        } else {
            o.spineObject.setScale(1.0001f)
            o.spineObject.setPlaying(true)
            var s = o.skin
            if (s != null && o.spineObject.isLoaded) {
                if (o.spineObject.isDisposed) {
                    throw IllegalStateException("Check failed.".toString())
                }
                o.spineObject.skeleton.setSkin(s)
            }
            // Bounds are measured only after the skin is set, since the skin changes the measured
            // size.
            o.bounds.copyFrom(o.measureBounds())
            callback()
        }
    }

    private fun invokeCallbackOnFinish(callback: () -> Unit, it: TaskEvent) {
        callback()
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The delta is cast without a check; a null event or other delta type throws here.
        val f = e?.delta as UpdateDelta
        // Only full or lighting changes affect the color transform.
        if ((f.all || f.light) && isLoaded) {
            updateColorTransform2()
        }
    }


    open fun updateColorTransform2() {
        if (!isEnabled2()) return
        // Depth is divided by the camera focal length before being used for color lookup.
        var worldZ = this.worldZ / landscapeView.camera.focalLength
        var fs = content.requestColorTransform()
            // With a light fraction set, the ambient light color is mixed toward tintColor by that
            // fraction and multiplied with the "light" transform; NaN falls back to the plain
            // context transform.
            if (!lightFraction.isNaN())
            {
                var lightTransform = createColorTransform()
                tintColorTransform(fs, mixColors(ambientLight.color, tintColor, lightFraction))
                context.computeColorTransform(lightTransform, worldZ, "light")
                multiplyColorTransforms(fs, lightTransform, fs)
            }
            else
            {
                landscapeView.context.computeColorTransform(fs, worldZ)
            }
        content.applyColorTransform()
    }

    fun isOutsideViewport(viewDirection: Point2): Boolean {
        val vdx = Math.signum(viewDirection.values()[0])
        val hDirection = DirectionUtils.fromSignX(vdx)
        var projector = this.projector ?: throw IllegalStateException("Required value was null.")
        var projectedWorldX = projector.forward.toScreenX(worldX, worldZ)
        projector = this.projector ?: throw IllegalStateException("Required value was null.")
        var projectedWorldY = projector.forward.toScreenY(worldY, worldZ)
        // The check uses the sprite's leading edge: left bound added, plus width when moving
        // toward side 1.
        projectedWorldX += screenBounds.left

        if (hDirection == 1) {
            projectedWorldX += screenBounds.width
            }

        // Outside means past the viewport edge in the direction of view; a zero component skips
        // that axis.
        if (hDirection != 0 && (projectedWorldX - getViewportX(hDirection)) * vdx > 0.0f) {
            return true
        }
        var vdy = Math.signum(viewDirection.values()[1])
        var vDirection = DirectionUtils.fromSignY(vdy)

        projectedWorldY += screenBounds.top

        if (vDirection == 3) {
            projectedWorldY += screenBounds.height
        }

        return vDirection != 0 && (projectedWorldY - getViewportY(vDirection)) * vdy > 0.0f
    }

    fun visibleActivityXRange(worldZ: Float = Float.NaN): Bounds {
        val nominalWorldZ = if (worldZ.isNaN()) this.worldZ else worldZ
        // Depth must be positive; zero, negative or NaN throws.
        if (!(nominalWorldZ > 0.0f)) {
            val s = "worldZ is less or 0f, $worldZ"
            throw IllegalStateException(s)
        }
        // The range is inset 50 from each viewport side, e.g. sides at 0 and 800 give 50 to 750.
        return Bounds(this.getViewportSideWorldX(1, nominalWorldZ) + 50.0f, this.getViewportSideWorldX(2, nominalWorldZ) - 50.0f)
    }

    fun isBehindViewport(): Boolean {
        var xfo = getOffViewportWorldX(direction)
        // True when the actor is more than offscreenMargin past the off-viewport start position
        // along its facing direction.
        return (worldX - xfo) * DirectionUtils.toSign(direction) > offscreenMargin
    }

    fun runScriptLoaded(s: Script, onFinish: ((ArenaActor) -> Unit)? = null) {
        this.loadAsync {
                if (!isDisposed) runScript(s, onFinish)
        }
    }

    fun faceDefaultDirection() {
        if (!isActive) {
            activate()
        }
        direction = DirectionUtils.defaultDirection()
        faceDefaultDirectionX()
    }

    fun getPreferredXRange(): Bounds {
        // Picks a range that fits the actor's width, then any level range, then the whole viewport
        // range.
        var xr = RandomUtil.pick(getLevelViewInfo().xRangesFor(bounds.width))
        var xr2 = xr
        if (xr == null) {
            xr2 = RandomUtil.pick(getLevelViewInfo().xRanges())
        }
        return xr2 ?: getViewportWorldXRange(worldZ)
    }

    fun placeAtDefaultX() {
        if (!isActive) {
            activate()
        }
        // Direction is random between 1 and 2.
        direction = if (Random.nextBoolean()) {
            1
        } else {
            2
        }
        worldX = getViewportWorldXRange().center()
        if (levelId != Level.Id.UNDEFINED_ID)
        {
            worldZ = getLevelViewInfo().worldZAt(worldX)

        }
    }

    open fun resetState() {
        // Running is stopped first so later state changes do not act on a running actor.
        if (runningState.value) {
            stopRunning()
        }
        isVisible = false
        setPlay(true)
        setInteractive(false)
        setIdle(true)
        pseudoZ = Float.NaN
        stopMotion()
        resetAnimation()
        // Level is cleared last; its observer dispatches levelChangeEvent with UNDEFINED_ID.
        levelId = Level.Id.UNDEFINED_ID
    }

    fun setWorldXOnLevel(x: Float) {
        if (worldX == x) {
            return
        }
        worldX = x
        if (levelId != Level.Id.UNDEFINED_ID) {
            worldZ = getLevelViewInfo().worldZAt(x)
        }
    }

    fun faceDefaultDirectionX() {
        setWorldXOnLevel(getOffViewportWorldX(DirectionUtils.opposite(direction)))
    }

    fun activate() {
        var obj = spineObject
        obj.setPlaying(true)
        obj.setUseCulling(true)
        // Clears all post-update listeners from earlier use of this actor.
        obj.onPostUpdate.removeAll()
        updateColorTransform2()
        vx = 0.0f
        isVisible = true
        startMotion()
        setInteractive(true)
        setIdle(false)
        updateZOrder()
        refreshPlacement()
        updatePivot()
        invalidate()
    }

    companion object
}
