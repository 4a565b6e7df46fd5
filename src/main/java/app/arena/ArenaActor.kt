/*
 * Manages one skeleton-animated actor in an arena: it loads the actor's skeleton in the
 * background, places the actor on screen through a projector, tints it by landscape light and
 * depth, and answers viewport questions in world units. Loading runs from loadAsync to
 * startLoadTask, which starts or reuses the stored load task. On success, onLoadTaskFinished posts
 * finishLoad to the landscape thread; finishLoad applies skin, pose and bounds, then the callback
 * (loadInternal) marks the actor loaded, runs its init hooks and dispatches onLoad. The levelId
 * and worldZ setters share depth and tint state: changing the level moves the depth, and large
 * depth changes recompute the color transform.
 */
package app.arena

import landscape.spine.SpineActor
import landscape.spine.AnimationParams
import color.ColorTransformUtils
import time.units.DelegateFactory
import geometry.Point2
import geometry.Rect2
import kotlin.math.abs
import kotlin.random.Random
import random.RandomUtil
import logging.Log
import navigation.NavMesh
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.spine.SpineObjectLoadTask
import script.Script
import util.Bounds
import app.thread.Clock
import debug.DebugFlags
import util.DirectionUtils
import scene.UpdateDelta
import app.landscape2.LandscapeSpineLoader
import app.sky.ColorTimeline

open class ArenaActor(
    val arena: BaseArena,
    spineObject: SpineObject?
) : SpineActor(arena.getRequiredPart(), spineObject ?: SpineObject(arena.spineManager)) {
    /**
     * Depth at which the worldZ setter last recomputed the tint; the tint is refreshed only once
     * depth drifts more than 50 from it.
     */
    private var lastWorldZ = 0f
    /**
     * Current or last load; startLoadTask reuses it instead of starting a second load, and dispose
     * cancels it while it runs.
     */
    private var loadTask: CompositeTask? = null

    private var isPlayable = false

    /**
     * Projector stored through the projector setter; while it is null the getter builds one on
     * demand.
     */
    private var _projector: ActorProjector? by DelegateFactory.property(null)
    val arenaSoundPlayer = ArenaSoundPlayer(this)

    /**
     * Fired by the levelId setter with every new value, including UNDEFINED_ID.
     */
    private val levelChangeEvent = Signal<ArenaLevel.LevelId>()

    /**
     * NaN lets the landscape context compute the whole color transform; a number makes
     * updateColorTransform2 tint toward tintColor by that fraction before combining with the light
     * transform. Every assignment recolors the actor.
     */
    var lightFraction: Float by DelegateFactory.observable(Float.NaN) {
        updateColorTransform2()
    }

    /**
     * Color that lightFraction tints toward.
     */
    private var tintColor = 0xffffff

    /**
     * A defined level moves the actor to that level's depth and recolors it; UNDEFINED_ID leaves
     * the depth as it was. Listeners are notified in both cases.
     */
    var levelId: ArenaLevel.LevelId by DelegateFactory.observable(ArenaLevel.LevelId.UNDEFINED_ID) { value ->
        if (name == "cat" && DebugFlags.isDebug)
        {
            severe("levelId change for cat value=$value")
        }
        if (value != ArenaLevel.LevelId.UNDEFINED_ID)
        {
            // Goes through the overridden worldZ setter, which skips equal values and throws on
            // NaN.
            worldZ = landscapeInfos.requireLevel(value).size
            updateColorTransform2()

        }
        levelChangeEvent.dispatch(value)
    }


    open fun isRenderableFlag(): Boolean = true

    // Bounds scaled by zScale and mirrored by direction; read only
    private val screenBounds = object: Rect2() {
        // Each read is recomputed from bounds, zScale and direction, so nothing is cached.
        // Example: bounds x=-20, right=30, zScale 2 gives x=-40 when direction equals flipMode,
        // and 60 otherwise.
        override var x: Float
            get() = (if (direction != flipMode) bounds.right else bounds.x) * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var y: Float
            get() = (if (direction != 3) bounds.top else bounds.bottom) * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var width: Float
            get() = bounds.width * zScale
            set(value) { throw IllegalStateException("Read only") }

        override var height: Float
            get() = bounds.height * zScale
            set(value) { throw IllegalStateException("Read only") }

    }

    /**
     * A null skeleton object makes the primary constructor create a new one from the arena's
     * spineManager.
     */
    constructor(arena: BaseArena) : this(arena, null)

    /** Name of the actor's spine zip under the landscape's assets, without extension; also its atlas name unless [atlasName] is set. Unset, it is the actor's label (the cat's and its fish's "cat"), else its name. */
    var prefix = ""
        get() = field.ifEmpty { label.ifEmpty { name ?: "" } }

    /**
     * Empty means both loaders use prefix as the atlas name.
     */
    var atlasName = ""

    /** The animation whose first frame poses the actor when it has loaded; empty for none. */
    var poseAnimation = ""

    /** Screen units per world unit of the actor's landscape; skeleton distances are multiplied by it. */
    val projectorScale: Float
        get() = landscapeVectorScale

    /** Texture of the skeleton when it is not the atlas's own. */
    var spineTexturePath: String? = null

    /** True when the last load took the skeleton from the spine cache. */
    var isCachedSkeletonLoad = false

    /** Dispatched with this actor when it has loaded and initialised. */
    val onLoad = Signal<ArenaActor>()

    /** How far past its off-viewport start the actor must be to count as behind the viewport. */
    var offscreenMargin = 0f

    /** Stops moving; the actor goes on ticking. */
    fun stopMotion() {
        // The ticker is left in place, so the animation keeps playing while the actor stands.
        vx = 0f
        vz = 0f
    }

    fun startMotion() {
        // Drives the actor from the landscape renderer's clock.
        ticker = getLandscape().getRenderer().clock
    }

    /** Time scale of the walk animation [animName] on this actor; actors that walk override it to match their stride to their speed. */
    open fun getAnimationSpeed(animName: String): Float = animSpeed

    /** The arena's scene player. */
    val scenePlayer: AnimationPlayer
        get() = arena.helper

    /** Distance covered at [speed] units a second over the first [fraction] of the animation [animName]. */
    fun getAnimationDistance(animName: String, speed: Float, fraction: Float): Float {
        // Example: a 2 s animation, fraction 0.5 and speed 100 give 2 × 0.5 × 100 = 100.
        return spine.state.getAnimationDuration(animName) * fraction * speed
    }

    /** Size of this actor relative to its kind's scale; setting it rescales the actor. */
    var scaleFactor = 1f
        set(value) {
            // Divides out the old factor before applying the new one. Example: scale 3 with factor
            // 1.5, set to 0.5, gives 3 / 1.5 × 0.5 = 1.
            scale = scale / field * value
            field = value
        }

    /** Whether the actor makes no sound: the arena's sound is muted. */
    open fun isSilent(): Boolean = arena.projector.isMuted

    /** The actor's kind id; 0 for a plain actor, actors of a distinct kind override it. */
    open fun getKind(): Int = 0

    /** Called when the landscape's look (light, season) changes, after the color transform is updated. */
    protected open fun onVariantChange() {}

    /** Runs before the actor's script moves its commands on, each tick. */
    open fun preTick() {}

    /** Runs after the actor's script moved its commands on, each tick. */
    open fun postTick() {}

    /** Places the sprite again at the screen point of its world position. */
    fun refreshPlacement() {
        // Without a projector the sprite keeps its current screen position.
        val p = projector ?: return
        setDobX(p.toScreenX(worldX, worldZ))
        setDobY(p.toScreenY(worldY, worldZ))
    }

    /** Called by the script's animation player when it starts [data] on [track]. */
    open fun onTrackStarted(track: Int, data: AnimationParams, entry: SpineTrackEntry?) {}

    open fun isPlayableFlag(): Boolean {
        return this.isPlayable
    }

    override fun onInitialized() {
        // The skin is set only on a loaded, live skeleton. The onLoaded hook runs afterwards,
        // whether or not a skin is set.
        var skinName = skin
        if (skinName != null) {
            if (spine.isLoaded && !spine.isDisposed) {
            spine.skeleton.setSkin(skinName)
            }
            spine.skeleton.setToSetupPose()
        }
        onLoaded()
    }

    /**
     * Subclass hook; it runs at the end of onInitialized, which loadInternal calls after the actor
     * is marked loaded.
     */
    protected open fun onLoaded(){
    }


    fun getLevelViewInfo(): ArenaLevel {
        // Callers in this class check levelId against UNDEFINED_ID before calling this.
        return landscapeInfos.requireLevel(this.levelId)
    }

    /** The levels of the arena. */
    val landscapeInfos: LevelCatalog
        get() = this.arena.getActorFactory()

    /** Whether the actor has been added to the display tree. */
    val isSpawned: Boolean
        get() = parent != null

    /** The arena's walk graph. */
    val cameraTransform: NavMesh
        get() = this.arena.getActorSettings()


    fun getColorContext(): ColorTimeline {
        return this.getLandscape().context.colorTimeline
    }

    fun getSettings(): DebugFlags {
        return this.arena.getSettings()
    }

    fun getViewportX(side: Int): Float {
        // Screen x of a viewport edge in the arena container's coordinates. The code uses sides 1
        // and 2 for horizontal edges and 3 and 4 for vertical ones.
        return arena.requireStage().getEdgeX(arena.getContainer(), side)
    }

    fun getViewportY(side: Int): Float {
        return arena.requireStage().getTopEdge(arena.getContainer(), side)
    }

    /**
     * Returns the world x at which the actor's screen box sits just beyond the given viewport
     * edge. Side 0 uses the edge opposite the actor's direction. Depth is taken from the argument,
     * else from the level's boundary height at the computed screen x, else from the actor's own
     * depth. Example: edge 0, box x -40 and width 80 on side 1 give screen x 0 + 40 - 80 = -40.
     */
    fun getOffViewportWorldX(side: Int = 0, worldZ: Float = Float.NaN): Float {
        var viewportSide = side
        if (viewportSide == 0) {
            viewportSide = DirectionUtils.opposite(direction)
        }
        // An invalid width would carry NaN into the projection, so it fails early and names the
        // actor.
        if (screenBounds.width.isNaN() || screenBounds.width.isInfinite()) {
            throw IllegalStateException("screenBounds.width is invalid, $name")
        }
        var screenX = getViewportX(viewportSide) - screenBounds.x
        if (viewportSide == 1) {
            screenX += -screenBounds.width
        }
        var z = worldZ
        if (z.isNaN()) {
            z = if (levelId != ArenaLevel.LevelId.UNDEFINED_ID) {
                getLevelViewInfo().getBoundaryHeight(screenX)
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

    /**
     * Only vertical sides are accepted; side 3 also subtracts the box height, mirroring what side
     * 1 does with width in getOffViewportWorldX.
     */
    fun getOffViewportWorldY(side: Int, worldZ: Float = Float.NaN): Float {
        if (side != 3 && side != 4) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val screenY = getViewportY(side) - screenBounds.y
        val y = if (side == 3) screenY + -screenBounds.height else screenY
        return requireProjector().toWorldY(y, if (worldZ.isNaN()) this.worldZ else worldZ)
    }

    fun getViewportSideWorldX(side: Int, worldZ: Float = Float.NaN): Float {
        // The arena converts the viewport side to world x at the given depth, or at the actor's
        // own depth when NaN is passed.
        return this.arena.projectValue(side, if (worldZ.isNaN()) this.worldZ else worldZ)
    }

    fun getViewportWorldXRange(worldZ: Float = Float.NaN): Bounds {
        // Spans from the world x of side 1 to that of side 2, both at the same depth.
        return Bounds(this.getViewportSideWorldX(1, worldZ), this.getViewportSideWorldX(2, worldZ))
    }

    fun hasStartAnimation(): Boolean {
        // True when either the directional start animation for direction 1 or a plain "start"
        // animation exists, with both names built by buildAnimationName.
        return spine.state.hasAnimation(buildAnimationName("start_" + DirectionUtils.toName(1))) || spine.state.hasAnimation(buildAnimationName("start"))
    }

    fun releaseResources() {
        // Cancels the script and resets state; the skeleton stays loaded for reuse.
        if (isDisposed) return
        script?.cancel()
        resetState()
    }

    override fun dispose() {
        // Cancels a load that is still running. finishLoad also checks for disposal in case its
        // post was already queued.
        super.dispose()
        var loadTask = this.loadTask
        if (loadTask != null && loadTask.isRunning) loadTask.cancel()
        this.loadTask = null
    }

    override fun doAdded() {
        super.doAdded()
        // Playback follows isPlayState each time the actor is added.
        spine.isPlaying = isPlayState
        // Paired with the removal in doRemoved; context changes recolor the actor only while it is
        // in the tree.
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        if (isLoaded) {
            updateColorTransform2()
        }
        // The subscription is posted to the Clock thread controller instead of being made here.
        Clock.threadController.post { DebugFlags.showActorPivotsSignal.add(this::onShowActorPivotsChange) }
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        Clock.threadController.post { DebugFlags.showActorPivotsSignal.remove(::onShowActorPivotsChange) }
    }

    private fun onShowActorPivotsChange(value: Any?) {
        updatePivot()
    }

    /**
     * With no stored projector and an effect layer present, each read builds a new
     * ArenaActorProjector without storing it; with no effect layer it returns null.
     */
    override var projector: ActorProjector?
        get() {
            val u = this._projector
            return if (u == null)
            {
                if (this.landscapeView.hasEffectLayer()) {
                    val u2 = ArenaActorProjector(this, getLandscape().camera)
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

    /**
     * Equal values are ignored and NaN throws. Recoloring needs a jump of more than 50 from
     * lastWorldZ. Example: from 0, setting 30 keeps the tint; setting 60 recolors and records 60.
     */
    override var worldZ: Float
        get() {
            return super.worldZ
            }
        set(value) {
            if (value == super.worldZ)
            {
                return
            }
            if (!value.isNaN())
            {
                super.worldZ = value
                if (abs(this.lastWorldZ - value) > 50.0f)
                {
                    this.lastWorldZ = value
                    updateColorTransform2()
                }
            } else {
                throw IllegalStateException("Check failed.".toString())
            }
        }

    /** The light the actor stands in. */
    val lightModel: id.LandscapeLight
        get() = getLandscape().context.light

    /**
     * Showing the actor while it is on a stage recolors it, so it picks up the current color
     * transform.
     */
    override var isVisible: Boolean
        get() {
            return super.isVisible
            }
        set(value) {
            if (super.isVisible != value)
            {
                super.isVisible = value
                if (value && stage != null)
                {
                    updateColorTransform2()
                }
            }
        }


    /**
     * When the skeleton is already loaded, the callback runs at once and null is returned.
     * Otherwise the load task is returned, which may be one already running.
     */
    fun loadAsync(onLoaded: ((ArenaActor) -> Unit)? = null): CompositeTask? {
        return if (spine.isLoaded)
        {
            onLoaded?.invoke(this)
            return null
        }
        else {
            startLoadTask { loadInternal(this, onLoaded) }
        }

    }

    /**
     * Runs as the load callback once finishLoad has set up the skeleton. An actor that is already
     * loaded only gets the callback. Otherwise the landscape must have a stage: without one, the
     * state is logged, and it throws unless the landscape is disposed. In that case it logs an
     * error and returns without calling back.
     */
    private fun loadInternal(o: ArenaActor, onLoaded: ((ArenaActor) -> Unit)? = null) {

        if (o.isDisposed) {
            return
        }
        if (!o.isLoaded) {
            o.applyLandscapeInfo(o.getLandscape().requireInfo())
            val stage = o.getLandscape().stage
            if (stage != null)
            {
                o.ticker = o.getLandscape().getRenderer().clock
                // The actor stays hidden after loading until activate or show makes it visible.
                o.isVisible = false
                o.isLoaded = true
                o.spine.skeleton.setToSetupPose()
                // The actor's own set-up on its loaded skeleton (cattle start their head and tail scripts, people
                // and winter visitors light their slots), which nothing ran.
                o.onInit()
                o.onInitialized()
                o.onLoad.dispatch(o)
            } else {
                Log.putBoolean("landscape.isDisposed", o.getLandscape().isDisposed)
                Log.putBoolean("isDisposed", o.isDisposed)
                Log.putBoolean("hasParent", o.parent != null)
                if (!o.getLandscape().isDisposed) {
                    throw IllegalStateException("landscape.stage missing")
                } else {
                    Log.error(IllegalStateException("landscape.stage missing because landscape is already disposed"))
                    return
                }
            }
        }
        onLoaded?.invoke(o)
    }

    /**
     * Must run on the renderer's thread and throws if the landscape is disposed. With an
     * unfinished task, the callback is queued and posted only if that task succeeds. With a
     * finished, uncancelled task, the callback runs now after the loaded skeleton is checked. With
     * a cancelled task, that task is returned and the callback never runs.
     */
    private fun startLoadTask(callback: () -> Unit): CompositeTask {
        if (getLandscape().isDisposed) {
            throw IllegalArgumentException("Failed requirement.".toString())
        } else {
            getLandscape().getRenderer().threadController.checkThread()
            var task = loadTask
            if (task != null) {
                if (!task.isFinished) {
                    task.onFinishSignal.add { e: Any? -> if (task?.isSuccess == true) invokeCallbackOnFinish(callback, e as TaskEvent) }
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
            val uri = getLandscape().requireAssetsUrl() + "/" + prefix + ".zip"
            val isAssets = uri.startsWith("assets://")
            if (isAssets) {
                var o = SpineObjectLoadTask(arena.spineManager, uri, atlasName.ifEmpty { prefix }, slotNames, spine)
                task1 = o
                val texturePath = spineTexturePath
                if (texturePath != null) {
                    o.texturePath = texturePath
                }
            } else {
                task1 = LandscapeSpineLoader(
                    getLandscape(),
                    arena.spineManager,
                    atlasName.ifEmpty { prefix },
                    slotNames,
                    "$prefix.zip",
                    0
                )
            }
            // The finish callback is set before start, so a task that finishes inside start still
            // reaches it.
            task1.onFinishCallback = { onLoadTaskFinished(task1, isAssets, this, callback) }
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
        // A failed load does nothing further, so the callback never runs.
        if (task.isSuccess) {
            var spineActor = if (isAssets) {
                var t = task as SpineObjectLoadTask
                // The cache flag is recorded only for asset loads.
                o.isCachedSkeletonLoad = t.isCachedSkeletonLoad
                t.spineObject
            } else {
                (task as LandscapeSpineLoader).spineObject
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
            // Setup and callback are posted to the landscape's thread rather than run in the
            // task's finish callback.
            o.getLandscape().threadController.post { finishLoad(o, callback) }
        }
    }

    private fun finishLoad(
        o: ArenaActor,
        callback: () -> Unit
    ) {
        // Disposal between posting and running this skips the setup instead of touching a dead object.
        if (o.isDisposed) {
            return
        } else {
            o.spine.scale = 1.0001f
            o.spine.isPlaying = true
            var s = o.skin
            if (s != null && o.spine.isLoaded) {
                if (o.spine.isDisposed) {
                    throw IllegalStateException("Check failed.".toString())
                }
                o.spine.skeleton.setSkin(s)
            }
            // The pose is applied before measuring, so bounds describe the posed skeleton.
            if (o.poseAnimation.isNotEmpty()) o.setAnimationFrame(o.poseAnimation)
            o.bounds.copyFrom(o.measureBounds())
            // Here the callback is the one passed to startLoadTask, usually loadInternal.
            callback()
        }
    }

    private fun invokeCallbackOnFinish(callback: () -> Unit, it: TaskEvent) {
        // The event is unused; the callback is posted to the landscape thread.
        getLandscape().threadController.post { callback() }
    }

    private fun onLandscapeContextChange(e: Any?) {
        val f = (e as DeltaEvent?)?.delta as UpdateDelta
        // Only full or light updates recolor the actor and fire onVariantChange, and only once it
        // is loaded.
        if ((f.all || f.light) && isLoaded) {
            updateColorTransform2()
            onVariantChange()
        }
    }


    /**
     * Depth is divided by the camera's focal length before it goes to the color context; depth 500
     * with focal length 1000 gives 0.5. With a light fraction, the tint is written into the
     * content's transform, the light transform is computed separately and then concatenated into
     * it. The result is applied to the content in either case.
     */
    open fun updateColorTransform2() {
        if (!isLoaded) return
        var worldZ = this.worldZ / getLandscape().camera.focalLength
        var fs = content.requestColorTransform()
            if (!lightFraction.isNaN())
            {
                var lightTransform = ColorTransformUtils.create()
                ColorTransformUtils.setTint(fs, tintColor, lightFraction)
                context.updateColorTransform(lightTransform, worldZ, "light")
                ColorTransformUtils.concat(fs, lightTransform, fs)
            }
            else
            {
                landscapeView.context.updateColorTransform(fs, worldZ)
            }
        content.applyColorTransform()
    }

    /**
     * The sign of each component of the view direction picks a viewport edge, and the matching
     * edge of the actor's screen box is compared against it. An axis is tested only when its
     * direction is not 0, and the horizontal test returns early.
     */
    fun isOutsideViewport(viewDirection: Point2): Boolean {
        val vdx = Math.signum(viewDirection.values[0])
        val hDirection = DirectionUtils.fromX(vdx)
        var projector = this.projector ?: throw IllegalStateException("Required value was null.")
        var projectedWorldX = projector.toScreenX(worldX, worldZ)
        projector = this.projector ?: throw IllegalStateException("Required value was null.")
        var projectedWorldY = projector.toScreenY(worldY, worldZ)
        // The box offset is added, plus its width for horizontal direction 1, to reach the edge of
        // the box being tested.
        projectedWorldX += screenBounds.x

        if (hDirection == 1) {
            projectedWorldX += screenBounds.width
            }

        if (hDirection != 0 && (projectedWorldX - getViewportX(hDirection)) * vdx > 0.0f) {
            return true
        }
        var vdy = Math.signum(viewDirection.values[1])
        var vDirection = DirectionUtils.fromSignY(vdy)

        projectedWorldY += screenBounds.y

        if (vDirection == 3) {
            projectedWorldY += screenBounds.height
        }

        return vDirection != 0 && (projectedWorldY - getViewportY(vDirection)) * vdy > 0.0f
    }

    /**
     * The depth must be positive. The viewport's world range is narrowed by 50 on each side; for
     * example, -400..400 becomes -350..350.
     */
    fun visibleActivityXRange(worldZ: Float = Float.NaN): Bounds {
        val nominalWorldZ = if (worldZ.isNaN()) this.worldZ else worldZ
        if (!(nominalWorldZ > 0.0f)) {
            val s = "worldZ is less or 0f, $worldZ"
            throw IllegalStateException(s)
        }
        return Bounds(this.getViewportSideWorldX(1, nominalWorldZ) + 50.0f, this.getViewportSideWorldX(2, nominalWorldZ) - 50.0f)
    }

    fun isBehindViewport(): Boolean {
        // Off-viewport x on the side given by the actor's direction. The actor counts as behind
        // the viewport once it is past that x along its direction by more than offscreenMargin.
        // Example: sign +1, x 1000, worldX 1030 and margin 20 give 30 > 20, so true.
        var xfo = getOffViewportWorldX(direction)
        return (worldX - xfo) * DirectionUtils.sign(direction) > offscreenMargin
    }

    fun runScriptLoaded(s: Script, onFinish: ((Script) -> Unit)? = null) {
        // The script starts after loading unless the actor was disposed in the meantime.
        this.loadAsync {
                if (!isDisposed) runScript(s, onFinish)
        }
    }

    fun faceDefaultDirection() {
        if (!isVisible) {
            activate()
        }
        direction = DirectionUtils.defaultDirection()
        // Places the actor just outside the viewport on the side opposite its new direction, with
        // its depth following the level.
        faceDefaultDirectionX()
    }

    fun getPreferredXRange(): Bounds {
        // First tries a random vacant range wide enough for the actor's bounds, then any vacant
        // range, then the whole viewport range at the current depth.
        var xr = getLevelViewInfo().findVacantXRanges(bounds.width).randomOrNull()
        var xr2 = xr
        if (xr == null) {
            xr2 = getLevelViewInfo().findVacantXRanges().randomOrNull()
        }
        return xr2 ?: getViewportWorldXRange(worldZ)
    }

    fun placeAtDefaultX() {
        if (!isVisible) {
            activate()
        }
        // Picks direction 1 or 2 at random, centers the actor in the viewport range, and sets its
        // depth from the level when one is set.
        direction = if (Random.nextBoolean()) {
            1
        } else {
            2
        }
        worldX = getViewportWorldXRange().center()
        if (levelId != ArenaLevel.LevelId.UNDEFINED_ID)
        {
            worldZ = getLevelViewInfo().getBoundaryHeight(worldX)

        }
    }

    open fun resetState() {
        // Running falls back to walking; other gaits are kept.
        if (gaitName == "run") {
            gaitName = "walk"
        }
        isVisible = false
        isPlay = true
        isInteractive = false
        isIdle = true
        pseudoZ = Float.NaN
        stopMotion()
        clearAllTracks()
        // Clears the level, which notifies levelChangeEvent but leaves worldZ unchanged.
        levelId = ArenaLevel.LevelId.UNDEFINED_ID
    }

    fun setWorldXOnLevel(x: Float) {
        // An unchanged x is skipped; otherwise depth follows the level boundary at the new x.
        if (worldX == x) {
            return
        }
        worldX = x
        if (levelId != ArenaLevel.LevelId.UNDEFINED_ID) {
            worldZ = getLevelViewInfo().getBoundaryHeight(x)
        }
    }

    fun faceDefaultDirectionX() {
        setWorldXOnLevel(getOffViewportWorldX(DirectionUtils.opposite(direction)))
    }

    /** Activates the actor at [worldX]. */
    fun activate(worldX: Float) {
        activate()
        this.worldX = worldX
    }

    fun show() {
        isVisible = true
    }

    fun hide() {
        isVisible = false
    }

    /** The interaction (DuelScripts) injected into this actor's running script, if any. */
    fun getActiveInteraction(): DuelScripts? = (script as? ScriptArenaActor)?.activeInteraction

    /**
     * Kept free of duplicates by the check in addTraceChild.
     */
    private val traceChildren = ArrayList<ArenaTarget>()

    /** Registers [target] as following this actor (another actor walks to it). */
    fun addTraceChild(target: ArenaTarget) {
        if (target !in traceChildren) traceChildren.add(target)
    }

    fun removeTraceChild(target: ArenaTarget) {
        traceChildren.remove(target)
    }

    fun findTraceChild(target: ArenaTarget): Boolean = target in traceChildren

    fun activate() {
        // Makes the actor live: it plays with culling on, is recolored, stops horizontal motion,
        // becomes visible, interactive and not idle, ticks on the renderer clock, and is re-placed
        // and re-sorted.
        var obj = spine
        obj.isPlaying = true
        obj.useCulling = true
        // Drops every post-update listener on the skeleton, including any added elsewhere.
        obj.onPostUpdate.removeAll()
        updateColorTransform2()
        vx = 0.0f
        isVisible = true
        startMotion()
        isInteractive = true
        isIdle = false
        updateZOrder()
        refreshPlacement()
        updatePivot()
        invalidateWorldTransform(false)
    }

    companion object

    @JvmName("getArenaFn") fun getArena(): BaseArena = arena

    @JvmName("setLevelIdFn") fun setLevelId(value: ArenaLevel.LevelId) { levelId = value }

    /* The forms a prop actor is set up by: its skeleton archive, atlas, skeleton files and pose. */

    fun setSpineDir(dir: String) {
        // An empty dir still lets the prefix getter fall back to label or name.
        prefix = dir
    }

    fun setSpineAtlas(atlas: String) {
        atlasName = atlas
    }

    fun setSkeletonFiles(files: Array<String>) {
        slotNames = files
    }

    fun setDefaultAnimation(name: String) {
        poseAnimation = name
    }

    fun load(onLoaded: ((ArenaActor) -> Unit)? = null) = loadAsync(onLoaded)

    @JvmName("projectorScaleValue")
    fun getProjectorScale(): Float = projectorScale

    /** Screen units per world unit, under the name a sled ride measures its push by. */
    fun getWorldScale(): Float = projectorScale

    /** Advances the actor's animation by [ms] milliseconds at once. */
    fun skipTime(ms: Float) {
        // Milliseconds are converted to the seconds the skeleton update takes.
        spine.update(ms / 1000f)
    }

    /** The pose the actor takes when it stands in the scene. */
    fun setBaseAnimation(name: String) {
        // Writes the same field as setDefaultAnimation.
        poseAnimation = name
    }

    /** Plays [name] once on the actor's first track. */
    fun startAnimation(name: String) {
        // Track 0, not looping.
        setAnimation(0, name, false)
    }

    @JvmName("assignSlotNames")
    fun setSlotNames(names: Array<String>) {
        slotNames = names
    }

    /** The walk animations' time scale ([getAnimationSpeed]); a scene slows grandpa's stroll. */
    private var animSpeed = 1f

    fun setAnimSpeed(value: Float) {
        // Read by the default getAnimationSpeed.
        animSpeed = value
    }

    fun setAreaType(value: ArenaLevel.LevelId) {
        // Goes through the levelId setter, with its depth, tint and signal effects.
        levelId = value
    }
    fun scale(): Float = scale
}
