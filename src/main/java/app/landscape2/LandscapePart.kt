/*
 * Builds and runs a tree of landscape parts. Each part binds a display object (its sprite) under
 * its parent's container and keeps it positioned by a parallax distance. A part goes through
 * init(), then start(), then attach(), and detach() and dispose() undo these steps. init() takes
 * the landscape and context from the parent, initialises the children and creates an optional
 * preload task. attach() binds the sprite, then attaches the children that are visible and either
 * skip preloading or have finished it. Tree walks such as update, refresh, dispatchEvent,
 * updateLandscape and pauseTree pass each call on to the children, some of them only to attached
 * children. A part's distance comes from the nearest ancestor that has a parallaxDistance, and it
 * stays cached until that value changes.
 */
package app.landscape2

import time.units.DelegateFactory
import geometry.Point2
import logging.Log
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.gl.actor.ZOrderInserter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.RenderStage
import id.LandscapeContext
import scene.UpdateDelta
import debug.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * Subclasses change behaviour through the protected on* hooks (onInit, onAttach, onDetach, onTick,
 * onUpdate and others), which the base calls at fixed points of the life cycle.
 */
open class LandscapePart {
    /**
     * Set by the first constructor or, failing that, copied from the parent in init(). Reading it
     * before either has happened throws.
     */
    lateinit var landscape: Landscape
    @JvmField
    var parent: LandscapePart? = null

    /**
     * Assigned in init() from the landscape, so getGlContext(), getLocaleId() and applyColor()
     * only work after init().
     */
    lateinit var context: LandscapeContext
    /**
     * The display object bound while the part is attached. doAttachSprite() sets it and
     * detachSprite() clears it again.
     */
    @JvmField
    var sprite: DisplayObject? = null

    /** The container the part's children go in: set by the part, else its sprite when that is a container. */
    var container: DisplayObjectContainer? = null
        /**
         * Because the getter falls back to a container sprite, getContainer(), hasContainer() and
         * setContainer() all see a container when only the sprite is one. The JvmName renames keep
         * the accessors apart from the getContainer() and setContainer() functions on the JVM.
         */
        @JvmName("containerOrSprite") get() = field ?: sprite as? DisplayObjectContainer
        @JvmName("assignContainer") set

    /**
     * Keeps the sprite made by createSprite(), so a later attach reuses it. removeSprite() takes
     * only this object off the display list, so a sprite found by name stays where it was.
     */
    @JvmField
    protected var defaultSprite: DisplayObject? = null

    @JvmField
    var name: String? = null
    /**
     * Created in init(). It is set back to null once the task finishes, so dispose() only cancels
     * a task that is still pending.
     */
    private var preloadTask: RsTask? = null

    /**
     * When true, init() does not listen for the preload task, requestCompositePreloadTask()
     * returns null for this whole subtree, and a visible part is attached whatever pendingAttach
     * says.
     */
    private var preloadSkipped = false
    /**
     * True when there is no preload task, or once the task has succeeded. After a failed task it
     * stays false, so attachPendingChildren(), addChild3() and a change of visibility do not
     * attach the part.
     */
    private var pendingAttach = false

    /**
     * Set only as the last step of dispose().
     */
    @JvmField
    var disposed = false
    /**
     * Guards against a second init(). It is set before onInit() runs.
     */
    private var initialized = false
    @JvmField
    var started = false
    @JvmField
    var attached = false

    /**
     * Set once onAttachDeep() has been dispatched to this part and its attached children.
     */
    private var attachedDeep = false
    /**
     * Dispatched with null each time detach() runs on an attached part.
     */
    @JvmField
    var stateChanged = BooleanSignal()
    /**
     * When set, attach() moves matching display objects from the container's display parent into
     * this part's container.
     */
    private var adoptChildren = false
    /**
     * Recomputed by each doAttachSprite() that reaches the lookup: true when no display object of
     * that name was found, or when the one found is an empty non-Shape container.
     */
    private var isNewlyAdded = false

    /**
     * path is either a name inside the parent's container or "a/b", where "a" is resolved with
     * findByPath and "b" is the name. anchorName places a created sprite: null inserts it by
     * pseudoZ or appends it, "#first" puts it at index 0, and any other value puts it at that
     * sibling's index.
     */
    @JvmField
    protected var path: String?
    private val anchorName: String?

    private val parentPartOrNull = lazy { this.parent?.getParentPart() }
    /**
     * Both lazies compute once, on first use, and then keep the LandscapeView they found even if
     * the parent changes later. requiredPartRef throws when the lookup yields null.
     */
    private val requiredPartRef = lazy { this.getParentPart() ?: throw IllegalStateException("Required value was null.") }
    /**
     * With keepExisting set, doAttachSprite() leaves the part without a sprite when no display
     * object of its name exists, instead of creating one.
     */
    private var keepExisting = false

    /**
     * Offset of the sprite during attaching.
     * We need this because sprite position may be modified by a landscape part and we want to keep original position to restore it when sprite is detached.
     */
    private var offset: Point2? = null
    /**
     * The height of the attached sprite, taken when it is bound.
     */
    private var baseScaleY = 0f
    /**
     * Once hasVisibleChildren() has computed its answer, later calls return the cached value.
     */
    private var cacheValid = false
    /**
     * cachedDistance is valid only while this flag is true. resetDistances() clears both.
     */
    private var distanceCached = false
    private var cachedHasVisibleChildren = false

    /**
     * When the display object found is not a container, it is moved into a new container that
     * takes its index, position and name. The original is then renamed "content" and placed at 0,0
     * inside it.
     */
    @JvmField
    var wrapInContainer = false

    // list of child elements
    @JvmField
    var children = ArrayList<LandscapePart>()

    // If true, LandscapePart should be attached right after parent has attached.
    private var shallowAttach = true

    /**
     * -1 means no timeout. Any other value wraps the task from requestCompositePreloadTask() in a
     * TimeoutTask.
     */
    private var preloadPriority: Long = -1L

    /**
     * If false, getContainer() requires the "container" property to be set.
     */
    @JvmField
    protected var attachesOnSprite = true

    /**
     * Sprite position in meters, NaN when not set.
     */
    var vectorX: Float by DelegateFactory.observable(Float.NaN, ::onVectorXChanged)
    /**
     * Writes while attached move the sprite at once, to value × pixels per meter; for example, 2 m
     * at 100 px/m gives 200. Values set before attach are applied only to a sprite that
     * doAttachSprite() creates, not to one it finds.
     */
    var vectorY: Float by DelegateFactory.observable(Float.NaN, ::onVectorYChanged)

    /**
     * Distance in meters; the sprite's pseudoZ is this value times pixels per meter.
     */
    open var distance: Float by DelegateFactory.property(Float.NaN)

    /**
     * A write while attached is turned into distance by dividing by the overlay effect's scale;
     * for example, 500 / 50 gives 10. attach() does the same conversion for a value set earlier.
     */
    var pseudoZ: Float by DelegateFactory.observable(Float.NaN, ::onPseudoZChanged)

    /**
     * If set, the vertical pan offset is taken at this distance.
     */
    @JvmField
    protected var scaleLimit = Float.NaN

    private var secondaryScaleLimit = Float.NaN

    /**
     * Holds the result of findDistance() while distanceCached is true.
     */
    private var cachedDistance = Float.NaN

    /**
     * A change clears the cached distance of this part and of every descendant that inherits its
     * distance.
     */
    open var parallaxDistance: Float by DelegateFactory.observable(Float.NaN, ::onParallaxDistanceChanged)
    /**
     * Setting true attaches the part when its parent is attached and the part is ready. Setting
     * false detaches the part and hides the display object found by its path.
     */
    var visible: Boolean by DelegateFactory.observable(true, ::onVisibleChanged)

    /**
     * The landscape may be null here; init() then takes the parent's, so such a part must be added
     * to a parent before init().
     */
    constructor(landscape: Landscape?, path: String?, anchorName: String? = null) {
        if (landscape != null) this.landscape = landscape
        this.path = path
        this.anchorName = anchorName
    }

    constructor(path: String? = null, anchorName: String? = null): this(null, path, anchorName)

    /**
     * Runs in this order: landscape and context, onInit(), children, then the preload task. When
     * init() returns, either pendingAttach is set or a listener waits for the task to finish.
     */
    open fun init() {
        if (this.initialized) throw IllegalStateException("init() called for the second time")
        // Needs the parent to have its landscape already set, otherwise this read throws.
        if (!this::landscape.isInitialized) {
            val parent = this.parent ?: throw IllegalStateException("Required value was null.")
            this.landscape = parent.landscape
        }
        this.initialized = true
        this.context = this.landscape.context
        this.onInit()
        // initialized is already true at this point, so children added during onInit() are
        // initialised by addChild3(), and the check here skips them.
        for (child in this.children) {
            if (!child.initialized) {
                child.init()
            }
        }

        // Created after the children are initialised, so the task may depend on their state.
        val task = this.createPreloadTask()
        this.preloadTask = task

        // A skipped part keeps its task for dispose(), but nothing listens for it finishing and
        // pendingAttach stays as it was.
        if (this.preloadSkipped) return
        if (task == null) {
            this.pendingAttach = true
        }
        if (task == null) return

        if (task.name == null) {
            task.name = "LandscapePart.preloadTask, path=${this.path}"
        }
        // addOnce means the listener runs for this one finish only. Failures are logged and still
        // reach onPreloaded().
        task.onFinishSignal.addOnce(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val error = task.error
                if (error != null) {
                    Log.putString("part.name", this@LandscapePart.name)
                    Log.putString("error.internal", error.details)
                    Log.error(IllegalStateException("LandscapePart load error"))
                }
                this@LandscapePart.pendingAttach = task.isSuccess
                this@LandscapePart.onPreloaded(task)
                // Only attaches itself when the parent is already attached. Otherwise the parent's
                // attachPendingChildren() picks the part up later. A part whose shallowAttach is
                // off waits for an explicit attach.
                if (this@LandscapePart.shallowAttach && !this@LandscapePart.attached) {
                    val parent = this@LandscapePart.parent
                    if (parent != null && parent.attached && this@LandscapePart.isPendingAttach()) {
                        this@LandscapePart.attach()
                    }
                }

                // From here on requirePreloadTask() throws, and requestCompositePreloadTask() no
                // longer includes this task.
                this@LandscapePart.setPreloadTask(null)
            }
        })
    }

    fun isPendingAttach(): Boolean {
        return this.pendingAttach
    }

    protected open fun onInit() {
    }

    /**
     * Order: start if needed, convert pseudoZ, bind the sprite, adopt display objects, attach
     * pending children, run onAttachFinished(), refresh, then enter when the landscape is active.
     * A missing parent is only logged, and the steps go on.
     */
    open fun attach() {
        if (this.parent == null) {
            Log.putString("this", this.toString())
            Log.error(IllegalStateException("parent is null"))
        }
        if (!this.started) {
            this.startShallow()
        }
        // started is checked first, so even a repeated call still starts a part that was never
        // started.
        if (this.attached) {
            severe("LandscapePart.attach(), second call")
            return
        }
        if (!this.pseudoZ.isNaN()) {
            this.distance = this.pseudoZ / this.getRequiredPart().getOverlayEffect().scale
        }
        this.attachShallow()

        // Example: a child with path "tree" takes the display object named "tree" from the
        // container's display parent. Children whose path contains "/" are not matched.
        if (this.adoptChildren) {
            val container = this.getContainer().requireParent()
            val children = ArrayList<DisplayObject>()
            for (ob in container.children) {
                for (child in this.children) {
                    if (child.path != null && child.path!!.contains("/")) continue
                    if (ob.name == child.path) {
                        children.add(ob)
                    }
                }
            }

            // The matches are collected first, so the loop above does not walk container.children
            // while they are being moved.
            for (ob in children) {
                this.getContainer().addChild(ob)
            }
        }

        // Parts that do not attach on their sprite get their children attached later, by
        // setContainer().
        if (this.attachesOnSprite) {
            this.onBeforeAttach()
            this.attachPendingChildren()
        }

        this.onAttachFinished()
        this.refresh()

        if (this.isLandscapeActive()) {
            this.enter()
        }
    }

    /**
     * Starts the part and its children, attaching the part when its parent is already attached.
     */
    fun start() {
        // Attaching here goes through attachShallow() only. Children are neither attached nor
        // refreshed, and enter() is not called; each child's own start() handles that child.
        if (this.started) {
            severe("LandscapePart.start(), second time call")
            return
        }
        this.startShallow()
        val parent = this.parent ?: throw IllegalStateException("Required value was null.")
        if (parent.attached) {
            if (this.shallowAttach) {
                this.onBeforeAttach()
                this.attachShallow()
            } else {
                // A part that does not attach right away has the display object of its path
                // hidden, so a picture element shows only once the part attaches.
                this.hideSprite()
            }
        }
        for (child in this.children) {
            if (!child.started) {
                child.start()
            }
        }
        // onAttachFinished() runs after all the children have been started.
        if (parent.attached) {
            this.onAttachFinished()
        }
    }

    open fun onAttachFinished() {
        this.onShallowAttach()
    }

    protected open fun onBeforeAttach() {}

    protected open fun onShallowAttach() {}

    /**
     * onTick() runs only on started parts. The recursion skips children that are detached or not
     * visible.
     */
    fun refresh() {
        if (this.started) {
            this.onTick()
            for (x in this.children) {
                if (x.attached && x.visible) {
                    x.refresh()
                }
            }
        }
    }

    /**
     * Children are called whatever their state, and each one checks its own attached flag.
     */
    fun update(delta: UpdateDelta) {
        if (this.attached) {
            this.onUpdate(delta)
            for (child in this.children) {
                child.update(delta)
            }
        }
    }

    protected open fun onUpdate(delta: UpdateDelta) {}

    open fun refreshPosition() {
        this.updatePosition()
    }

    /**
     * Detaches the part and its attached children and releases its sprite.
     */
    open fun detach() {
        // attached is cleared first. Attached children are then detached before this part's own
        // onDeactivate() and onDetach(), and the sprite is released last.
        if (!this.attached) {
            severe("LandscapePart.detach(), part is not attached")
        } else {
            this.attached = false
            this.detachChildren()
            if (this.isLandscapeActive()) {
                this.onDeactivate()
            }
            this.stateChanged.dispatch(null)
            this.onDetach()
            if (this.sprite != null) {
                this.detachSprite()
            }
        }
    }

    /**
     * Example: with offset (10,20), a sprite that updatePosition() moved to (13,25) is put back at
     * (10,20). A created sprite is removed as well, but a found one stays in the picture.
     */
    private fun detachSprite() {
        val s = this.requireSprite()
        this.removeSprite()
        val offset = this.offset
        if (offset != null) {
            s.x = offset.values[0]
            s.y = offset.values[1]
        }
        // reset sprite
        this.sprite = null
    }

    /**
     * Cancels and disposes a pending preload, detaches, disposes the children, runs onDispose(),
     * then leaves the parent. disposed is set last.
     */
    open fun dispose() {
        val preloadTask = this.preloadTask
        if (preloadTask != null) {
            if (preloadTask.isRunning) {
                preloadTask.cancel()
            }
            preloadTask.dispose()
        }

        if (this.attached) {
            this.detach()
        }
        this.removeAllChildren()
        this.onDispose()
        val parent = this.parent
        if (parent != null) {
            parent.removeChild2(this)
            this.parent = null
        }
        this.disposed = true
    }

    protected open fun onDispose() {}

    /**
     * Each child's dispose() calls removeChild2() on this part, which shrinks the list. If a child
     * does not leave the list, the counter stops the loop after about a thousand disposals.
     */
    fun removeAllChildren() {
        var guard = 1000
        while (this.children.size != 0) {
            this.children[0].dispose()
            if (--guard < 0) {
                severe("infinite loop in LandscapePart")
                break
            }
        }
        // The list object is replaced, so a reference to the old children list held elsewhere will
        // not see later additions.
        this.children = ArrayList()
    }

    /**
     * Example: own task A and children giving B and C yield a CompositeTask of A, B and C. Own
     * task A with no child tasks yields A. No tasks at all yields null. A priority other than -1
     * wraps the result in a TimeoutTask.
     */
    fun requestCompositePreloadTask(): RsTask? {
        if (this.preloadSkipped) {
            return null
        }
        var task: RsTask? = this.preloadTask
        var composite: CompositeTask? = null
        for (child in this.children) {
            val task2: RsTask = child.requestCompositePreloadTask() ?: continue;

            if (composite == null) {
                composite = CompositeTask()
                composite.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=${this}"
                if (task != null) {
                    composite.add(task)
                }
                task = composite
            }
            composite.add(task2)
        }
        val priority = this.preloadPriority
        if (priority != -1L && task != null) {
            return TimeoutTask(priority, task)
        }
        return task
    }

    protected open fun onEnter() {
    }

    fun setAdoptChildren(x: Boolean) {
        adoptChildren = x
    }

    fun getGlContext(): GlRenderStage = this.context.engine
    open fun getPixelsPerMeter(): Float = this.getRequiredPart().getPixelsPerMeter()
    fun getLocaleId(): String = this.context.seasonId ?: ""

    fun getSettings(): DebugFlags {
        return DebugFlags
    }

    fun getModel(): LandscapeInfo {
        return this.landscape.requireInfo()
    }

    /**
     * Only requestCompositePreloadTask() reads this, so it has to be set before that call.
     */
    protected fun setPreloadPriority(msTimeout: Long) {
        this.preloadPriority = msTimeout
    }

    /**
     * Throws when the landscape has no stage.
     */
    fun requireStage(): RenderStage {
        val stage = this.landscape.stage ?: throw IllegalStateException("Required value was null.")
        return stage
    }

    /**
     * Reaches every child, attached or not.
     */
    fun updateLandscape(delta: LandscapeInfoDelta) {
        onLandscapeChange(delta)
        for (child in this.children) {
            child.updateLandscape(delta)
        }
    }

    protected open fun onLandscapeChange(delta: LandscapeInfoDelta) {}

    /**
     * Performs inner actions during attaching
     */
    private fun attachShallow() {
        // attached is set before the sprite is bound and before onAttach() runs. The children get
        // onAttachDeep() again only if this part had already been deep-attached by an earlier
        // attachChildrenShallow().
        if (this.attached) {
            severe("LandscapePart.attachShallow(), second call")
            return
        }
        if (this.parent == null) {
            Log.putString("this", this.toString())
            Log.error(IllegalStateException("parent is null"))
        }
        this.attached = true
        this.attachSprite()
        this.onAttach()
        for (child in this.children) {
            if (this.attachedDeep) {
                child.attachChildrenShallow()
            }
        }
    }

    /**
     * A sprite that is still bound means the part was never detached, so nothing is bound a second
     * time.
     */
    private fun attachSprite() {
        if (this.sprite != null) {
            severe("LandscapePart.attachDob(), sprite is already attached, this=$this")
            return
        }
        this.doAttachSprite()
    }

    /**
     * Optional method just after sprite attaching.
     */
    protected open fun onAttach() {}

    protected open fun onDetach() {}

    /**
     * Subclasses override this to supply their own display object; by default it is an empty
     * container.
     */
    protected open fun createSprite(): DisplayObject {
        return DisplayObjectContainer()
    }

    /**
     * Example: path "hills/tree" resolves "hills" under the parent's container and then looks for
     * "tree" inside it. A part without a path gets no sprite, and a missing parent container
     * throws.
     */
    protected open fun doAttachSprite() {
        val path = this.path ?: return
        var parentSprite: DisplayObjectContainer? = this.parent?.getContainer()
        if (parentSprite == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            val i = path.indexOf("/")
            var spriteName: String
            if (i != -1) {
                spriteName = path.substring(i + 1)
                val parentPath = path.substring(0, i)
                val sprite = DisplayUtil.findByPath(parentSprite, parentPath)
                if (sprite !is DisplayObjectContainer) {
                    severe("LandscapePart.doAttachDob(), parent is not container")
                    return
                }
                parentSprite = sprite
            } else {
                spriteName = path
            }
            var sprite = parentSprite.getChildByNameOrNull(spriteName)
            isNewlyAdded = sprite===null;
            // The only case skipped is keepExisting together with no display object of this name.
            // That part then stays without a sprite.
            if (!isNewlyAdded || !this.keepExisting) {
                val parentPart = this.getParentPart()
                // Distance becomes pseudoZ through the overlay effect's scale; for example, 10 m ×
                // 50 gives 500. Without an effect layer the scale is 1.
                val pseudoZScale = if (parentPart != null && parentPart.hasEffectLayer()) {
                    parentPart.getOverlayEffect().scale
                } else {
                    1f
                }
                if (sprite != null) {
                    val isContainer = sprite is DisplayObjectContainer
                    if (!isContainer && this.wrapInContainer) {
                        val wrapper = DisplayObjectContainer()
                        wrapper.x = sprite.x
                        wrapper.y = sprite.y
                        wrapper.name = sprite.name
                        if (isContainer) {
                            wrapper.isInteractive = (sprite as DisplayObjectContainer).isInteractive
                        }
                        // The wrapper goes in at the original's index, so the drawing order is
                        // unchanged.
                        val index = parentSprite.children.indexOf(sprite)
                        sprite.x = 0f
                        sprite.y = 0f
                        sprite.name = "content"
                        wrapper.addChild(sprite)
                        parentSprite.addChildAt(wrapper, index)
                        sprite = wrapper
                    }
                    isNewlyAdded = sprite is DisplayObjectContainer && sprite !is Shape
                            && sprite.children.size == 0
                    // Undoes an earlier hideSprite() on this display object.
                    sprite.isVisible = true
                    if (!this.distance.isNaN()) {
                        sprite.pseudoZ = this.distance * pseudoZScale
                    }
                    this.sprite = sprite
                } else {
                    // The default sprite is reused across attaches, so its state carries over from
                    // one attach to the next.
                    var createSprite: DisplayObject? = this.defaultSprite
                    if (createSprite == null) {
                        createSprite = this.createSprite()
                        this.defaultSprite = createSprite
                    }
                    if (!this.distance.isNaN()) {
                        createSprite.pseudoZ = distance * pseudoZScale
                    }
                    sprite = createSprite
                    this.sprite = sprite
                    if (!this.distance.isNaN()) {
                        createSprite.pseudoZ = distance * pseudoZScale
                    }
                    // Position in meters is applied only to created sprites. Found sprites keep
                    // the position they have in the picture.
                    if (parentPart != null) {
                        val pixelsPerMeter = parentPart.getPixelsPerMeter()
                        if (!this.vectorX.isNaN()) {
                            createSprite.x = this.vectorX * pixelsPerMeter
                        }
                        if (!this.vectorY.isNaN()) {
                            createSprite.y = this.vectorY * pixelsPerMeter
                        }
                    }
                    createSprite.name = spriteName
                    if (this.anchorName == null) {
                        if (!createSprite.pseudoZ.isNaN()) {
                            // A sprite with a pseudoZ is inserted according to its Z, and one
                            // without is appended.
                            ZOrderInserter.insertByZ(parentSprite, createSprite)
                        } else {
                            parentSprite.addChild(createSprite)
                        }
                    } else if (this.anchorName == "#first") {
                        parentSprite.addChildAt(createSprite, 0)
                    } else {
                        val anchor = parentSprite.getChildByNameOrNull(this.anchorName)
                        // When the anchor is missing, the sprite goes at the current last index.
                        var anchorIndex = parentSprite.children.size - 1
                        if (anchor == null) {
                            severe("LandscapePart.doAttachDob(), anchor not found, path=$path, anchor=${this.anchorName}")
                        } else {
                            anchorIndex = parentSprite.children.indexOf(anchor)
                            if (anchorIndex == -1) {
                                severe("LandscapePart, anchorIndex = -1, path=${path}, anchor=${this.anchorName}")
                                anchorIndex = parentSprite.children.size - 1
                            }
                        }
                        // Inserting at the anchor's index shifts the anchor one place up.
                        parentSprite.addChildAt(createSprite, anchorIndex)
                    }
                }

                // Records the position the sprite had when bound. updatePosition() adds the pan
                // offset to it, and detachSprite() restores it.
                this.setOffset(sprite!!.x, sprite.y);
                val attachedSprite = this.sprite ?: throw IllegalStateException("Required value was null.")
                this.baseScaleY = DisplayUtil.getHeightOf(attachedSprite);
            }
        }

    }

    /**
     * Calls onAttachDeep() on this part and its attached descendants, parents before children. It
     * then marks each of them so that later shallow attaches repeat this for new children.
     */
    fun attachChildrenShallow() {
        this.onAttachDeep()
        for (child in this.children) {
            if (child.attached) {
                child.attachChildrenShallow()
            }
        }
        this.attachedDeep = true
    }

    protected open fun onAttachDeep() {}

    /**
     * Existing display objects are attached first, in list order, and parts that need a new sprite
     * come after. Example: "sky" (exists), "cloud" (missing) and "hill" (exists) attach in the
     * order sky, hill, cloud. Paths containing "/" always count as missing.
     */
    protected fun attachPendingChildren() {
        val nonExistingPaths: MutableList<LandscapePart> = ArrayList();
        for (child in this.children) {
            val childPath = child.path;
            val exists = childPath != null && !childPath.contains("/")
                    && this.getContainer().getChildByNameOrNull(childPath) != null;
            if (child.visible) {
                if (!child.attached) {
                    if (child.preloadSkipped || child.pendingAttach) {
                        if (!exists) {
                            nonExistingPaths.add(child)
                        } else {
                            child.attach()
                        }
                    }
                }
            } else {
                // Invisible children are not detached here, only hidden.
                child.hideSprite()
            }
        }

        for (child in nonExistingPaths) {
            child.attach()
        }
    }

    /**
     * Example: offset (100,50) with a pan of (-8,4) at the resolved distance gives (92,54). When
     * scaleLimit is set, y uses the pan at that distance instead. A sprite without a recorded
     * offset is set to the pan itself.
     */
    protected open fun updatePosition() {
        if (this.sprite == null) {
            return
        }

        val distance = this.resolveDistance()
        val requiredPart = this.getRequiredPart()
        var offsetVector = requiredPart.getPanOffset(distance)
        val offset = this.offset

        if (offset == null) {
            this.sprite!!.x = offsetVector.values[0]
            this.sprite!!.y = offsetVector.values[1]
        } else {
            this.sprite!!.x = offset.values[0] + offsetVector.values[0]
            if (!this.scaleLimit.isNaN()) {
                offsetVector = requiredPart.getPanOffset(this.scaleLimit)
            }
            this.sprite!!.y = offset.values[1] + offsetVector.values[1]
            if (!this.secondaryScaleLimit.isNaN()) {
                val fScale = requiredPart.getPanOffset(this.secondaryScaleLimit).values[1]
                this.sprite!!.scaleY = (fScale - offsetVector.values[1] + this.baseScaleY) / this.baseScaleY
            }
        }
    }

    /**
     * init() reads this right after createPreloadTask(), so it has to be set by then, for example
     * in onInit() or createPreloadTask().
     */
    protected fun setPreloadSkipped(value: Boolean) {
        this.preloadSkipped = value
    }

    /**
     * The root part returns NaN and nothing is cached. Every other part caches the result until
     * resetDistances() clears it.
     */
    protected fun resolveDistance(): Float {
        if (this.distanceCached) {
            return this.cachedDistance
        }
        val rootPart = this.landscape.rootPart
        if (this === rootPart) {
            return Float.NaN
        }
        val cachedDistance = this.findDistance(this, rootPart)
        this.cachedDistance = cachedDistance
        this.distanceCached = true
        return cachedDistance
    }

    /**
     * Example: the part and its parent have NaN and the grandparent has 30, so the result is 30.
     * If the root is reached, its value is returned, even NaN. A broken parent chain throws.
     */
    private fun findDistance(from: LandscapePart, rootPart: LandscapePart): Float {
        var distance = from.parallaxDistance
        var part = from
        while (distance.isNaN() && part != rootPart) {
            part = part.parent ?: throw IllegalStateException("Required value was null.")
            distance = part.parallaxDistance
        }

        return distance
    }

    /**
     * Parts that do not attach on their sprite must have had a container assigned. Otherwise the
     * order is container, then sprite, then the parent's container.
     */
    fun getContainer(): DisplayObjectContainer {
        if (!this.attachesOnSprite) {
            val container = this.container
            if (container == null) {
                val info: LandscapeInfo? = this.landscape.info
                Log.putString("landscape", info?.id)
                throw IllegalStateException("container is null unexpectedly, this=$this")
            }
            return container
        }
        var container: DisplayObject? = this.container
        // Only a null sprite leads on to the parent. A sprite that is not a container fails the
        // cast below and throws.
        if (container == null) container = this.sprite
        if (container == null) {
            val parent = this.parent ?: throw IllegalStateException("Required value was null.")
            container = parent.getContainer()
        }
        val spriteContainer = container as? DisplayObjectContainer

        if (spriteContainer == null) {
            throw IllegalStateException()
        }
        return spriteContainer
    }

    /**
     * True when this part or any ancestor has a container, counting container sprites. The walk
     * throws if it reaches a part with no parent first.
     */
    open fun hasContainer(): Boolean {
        if (this.container == null) {
            val parent = this.parent ?: throw IllegalStateException("Required value was null.")
            if (!parent.hasContainer()) {
                return false
            }
        }
        return true
    }

    /**
     * Visits every child. enter() itself runs onEnter() only on attached parts.
     */
    fun enterTree() {
        this.enter()
        for (child in this.children) {
            child.enterTree()
        }
    }

    protected open fun onEvent(event: KeyEvent2) {}

    /**
     * Depth first, stopping as soon as any part consumes the event.
     */
    fun dispatchEvent(event: KeyEvent2) {
        this.onEvent(event)
        if (event.consumed) return
        for (i in this.children) {
            i.dispatchEvent(event)
            if (event.consumed) return
        }
    }

    /**
     * The context fills the transform for value and method, and then the object applies it.
     */
    protected fun applyColor(obj: DisplayObject, value: Float, method: String?) {
        val colorTransform = obj.requestColorTransform()
        this.context.updateColorTransform(colorTransform, value, method)
        obj.applyColorTransform()
    }

    protected fun applyGroundColor(obj: DisplayObject?, value: Float) {
        if (obj == null) {
            Log.error(IllegalArgumentException("ob is null"))
            return
        }
        this.applyColor(obj, value, "ground")
    }

    /**
     * Runs after success and after failure alike; task.error tells the two apart.
     */
    protected open fun onPreloaded(task: RsTask) {
    }

    protected open fun createPreloadTask(): RsTask? {
        return null
    }

    /**
     * The comparison reads the getter, so a part whose sprite is a container counts as already
     * having one. A new container triggers child attachment only when this part is attached and
     * the container has children.
     */
    fun setContainer(value: DisplayObjectContainer) {
        val container = this.container
        if (container == value) {
            return
        }
        if (container != null) {
            this.detachChildren()
            this.onContainerDetached()
        }

        this.container = value
        if (this.attached && value.children.size != 0) {
            this.onBeforeAttach()
            this.attachPendingChildren();
        }
    }

    protected open fun onContainerDetached() {}

    /**
     * onStartShallow() runs before started becomes true.
     */
    private fun startShallow() {
        if (this.started) {
            severe("LandscapePart.startShallow(), second time call")
            return
        }
        this.onStartShallow()
        this.started = true
    }

    protected open fun onStartShallow() {}

    protected open fun onTick() {}

    protected open fun onSetVisible(visible: Boolean) {}

    /**
     * Reaches every child, attached or not.
     */
    fun pauseTree() {
        this.onPause()

        for (i in this.children) {
            i.pauseTree()
        }
    }

    /**
     * Walks a copy, so hooks run by detach() can change children without upsetting the loop.
     */
    protected fun detachChildren() {
        var copy = ArrayList(children)
        for (child in copy) {
            if (child.attached) {
                child.detach()
            }
        }
    }

    protected open fun onPause() {}

    fun deactivateTree() {
        this.deactivate()

        for (i in this.children) {
            if (i.attached) {
                i.deactivateTree()
            }
        }
    }

    fun deactivate() {
        if (this.attached) {
            this.onDeactivate()
        }
    }

    protected open fun onDeactivate() {}

    fun enter() {
        if (this.attached) {
            this.onEnter()
        }
    }

    /**
     * Subclasses that bind other objects override this to take them off the display list.
     */
    protected open fun removeSprite() {
        val sprite = this.defaultSprite
        if (sprite != null) {
            val parent: DisplayObjectContainer? = sprite.parent
            if (parent != null) {
                parent.removeChild(sprite)
            }
        }
    }

    open fun getParentPart(): LandscapeView? {
        return this.parentPartOrNull.value
    }

    fun isLandscapeActive(): Boolean {
        return this.landscape.isActive()
    }

    fun requireSprite(): DisplayObject {
        return this.sprite ?: throw IllegalStateException("Required value was null.")
    }

    fun requireParent(): LandscapePart {
        return this.parent ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Reuses the same Point2 once one has been made.
     */
    private fun setOffset(x: Float, y: Float) {
        var offset = this.offset
        if (offset == null) {
            offset = Point2(x, y)
            this.offset = offset
        }
        offset.values[0] = x
        offset.values[1] = y
    }

    /**
     * Each part asks its parent, so the lookup climbs until some subclass answers it. A part
     * without a parent throws.
     */
    open fun findSprite(path: String?): DisplayObject? {
        val parent = this.parent ?: throw IllegalStateException("Required value was null.")
        return parent.findSprite(path)
    }

    fun getRequiredPart(): LandscapeView {
        return this.requiredPartRef.value
    }

    protected open fun matchesName(name: String): Boolean {
        return false
    }

    /**
     * True when any child has its own parallaxDistance, or has a descendant that does. Example:
     * children with NaN and 20 give true.
     */
    fun hasVisibleChildren(): Boolean {
        if (this.cacheValid) {
            return this.cachedHasVisibleChildren
        }
        var result = false
        for (child in this.children) {
            result = !(child.parallaxDistance.isNaN() && !child.hasVisibleChildren())
            if (result) {
                break
            }
        }

        this.cachedHasVisibleChildren = result
        this.cacheValid = true
        return result
    }

    fun addChild2(part: LandscapePart) {
        this.addChild3(-1, part)
    }

    /**
     * Moves the part from its old parent, with -1 meaning append. It then brings the part up to
     * this parent's state: init, start, and attach when it is ready.
     */
    fun addChild3(index: Int, part: LandscapePart) {
        val oldParent = part.parent
        if (oldParent != null) {
            oldParent.removeChild2(part)
        }
        if (index != -1) {
            this.children.add(index, part)
        } else {
            children.add(part)
        }
        part.parent = this
        if (this.initialized && !part.initialized) {
            part.init()
        }
        if (this.started && !part.started) {
            part.start()
        }
        if (this.attached && !part.attached && part.pendingAttach) {
            part.attach()
        }
    }

    /**
     * Does nothing when child belongs to another parent. The child is detached before it leaves
     * the list.
     */
    fun removeChild2(child: LandscapePart) {
        if (child.parent === this) {
            if (child.attached) {
                child.detach()
            }
            val index = this.children.indexOf(child)
            if (index != -1) {
                this.children.removeAt(index)
            } else {
                severe("LandscapePart.remove(), child not found in parent array.")
            }
            child.parent = null
            // detach() clears attached, so this fires only if a hook attached the child again.
            if (child.attached) {
                Log.putString("child", child.toString())
                Log.error(IllegalStateException("child is attached after removal"))
            }
        }
    }

    /**
     * Supports slash paths through findByPath. It hides the display object without detaching
     * anything.
     */
    private fun hideSprite() {
        val path = this.path
        if (path != null) {
            val parent = this.parent ?: throw IllegalStateException("Required value was null.")
            val sprite = DisplayUtil.findByPath(parent.getContainer(), path)
            if (sprite != null) {
                sprite.isVisible = false
            }
        }
    }

    /**
     * Only runs the onSetVisible() hook on this part and its attached descendants. The visible
     * property is left unchanged.
     */
    open fun propagateVisible(value: Boolean) {
        this.onSetVisible(value)

        for (child in this.children) {
            if (child.attached) {
                child.propagateVisible(value)
            }
        }
    }

    /**
     * Returns false before a landscape is known, instead of throwing.
     */
    open fun isPlaying(): Boolean {
        return if (this::landscape.isInitialized) this.landscape.isPlay() else false
    }

    fun requireSpriteByName(name: String?): DisplayObject {
        return this.findSprite(name) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Throws both before init() and after the task has finished.
     */
    fun requirePreloadTask(): RsTask {
        return this.preloadTask ?: throw IllegalStateException("preloadTask missing for $name")
    }

    protected fun getPreloadTask(): RsTask? {
        return this.preloadTask
    }

    protected fun setPreloadTask(value: RsTask?) {
        this.preloadTask = value
    }

    /**
     * Depth first; a null name matches no part but still walks the tree.
     */
    fun hasPartNamed(name: String?): Boolean {
        if (name != null && this.matchesName(name)) {
            return true
        }
        for (child in this.children) {
            if (child.hasPartNamed(name)) {
                return true
            }
        }
        return false
    }

    fun isNewlyAdded(): Boolean {
        return this.isNewlyAdded
    }

    /**
     * While the part is detached the value only waits, and attach() converts it then. A NaN scale
     * throws.
     */
    private fun onPseudoZChanged(value: Float) {
        if (!this.attached) return;
        val pixelsPerMeter = this.getRequiredPart().getOverlayEffect().scale
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=${this.path}")
        }
        this.distance = value / pixelsPerMeter
    }

    private fun onVisibleChanged(value: Boolean) {
        if (value) {
            val parent = this.parent ?: throw IllegalStateException("Required value was null.")
            if (parent.attached && (this.preloadSkipped || this.pendingAttach)) {
                this.attach()
            }

        } else if (this.attached) {
            // detach() removes a created sprite. hideSprite() then hides a found one that stays in
            // the picture.
            this.detach()
            this.hideSprite()
        }
    }

    private fun onParallaxDistanceChanged(value: Float) {
        resetDistances(this)
    }

    /**
     * Only moves the sprite while the part is attached; the value is in meters.
     */
    private fun onVectorXChanged(value: Float) {
        if (!this.attached) return;
        this.requireSprite().x = this.getPixelsPerMeter() * value;
    }

    private fun onVectorYChanged(value: Float) {
        if (!this.attached) return;
        this.requireSprite().y = this.getPixelsPerMeter() * value;
    }

    /**
     * Names the display object this part attaches to; null keeps the part's own name, so it gets a
     * sprite of its own when the picture has none of that name.
     */
    fun setDobName(value: String?) {
        // Takes effect on the next attach, since only doAttachSprite() reads the path.
        if (value != null) this.path = value
    }

    fun setKeepExisting(value: Boolean) {
        this.keepExisting = value
    }

    override fun toString(): String {
        if (this.name != null) {
            return super.toString() + ", name=" + this.name
        }
        return super.toString()
    }

    companion object {
        /**
         * Recursion stops at children that have their own distance, so their subtrees keep their
         * caches.
         */
        private fun resetDistances(part: LandscapePart) {
            part.cachedDistance = Float.NaN
            part.distanceCached = false
            for (x in part.children) {
                // Only children that inherit their distance are reset.
                // Children with their own parallaxDistance keep theirs.
                if (x.parallaxDistance.isNaN()) {
                    this.resetDistances(x)
                }
            }
        }
    }

    /** Animates this part's container alpha; created on first use. */
    val alphaTween: animation.Tween by lazy { tween.TweenFactory.createTween(getContainer()) }

    // Forms the landscapes' parts call these members by.
    val context2: LandscapeContext get() = context
    /**
     * These JvmName renames keep the property getters apart from the same-named functions on the
     * JVM.
     */
    val pixelsPerMeter: Float @JvmName("pixelsPerMeterValue") get() = getPixelsPerMeter()
    val isPlaying: Boolean @JvmName("isPlayingValue") get() = isPlaying()
    val requiredPart: LandscapeView @JvmName("requiredPartValue") get() = getRequiredPart()

    fun requireLandscape(): Landscape = landscape

    fun getLandscapeContext(): LandscapeContext = context

    /**
     * Keeps this function apart from the landscape property's getter on the JVM.
     */
    @JvmName("landscapeFn")
    fun getLandscape(): Landscape = landscape

    fun getRenderer(): GlRenderStage = context.engine

    /**
     * These JvmName renames avoid JVM clashes with the property setters of the same names.
     */
    @JvmName("setDistanceValue")
    fun setDistance(value: Float) {
        distance = value
    }

    @JvmName("setParallaxDistanceValue")
    fun setParallaxDistance(value: Float) {
        parallaxDistance = value
    }

    @JvmName("setVisibleValue")
    fun setVisible(value: Boolean) {
        visible = value
    }

    fun add(part: LandscapePart) = addChild2(part)

    fun addChild(part: LandscapePart) = addChild2(part)

    fun addPart(part: LandscapePart) = addChild2(part)

    fun removeChild(part: LandscapePart) = removeChild2(part)

    val isAttached: Boolean get() = attached

    val glContext: GlRenderStage @JvmName("glContextValue") get() = getGlContext()

    /** The distance the part's colours are taken at. */
    val distance2: Float get() = distance

    val viewDistance: Float get() = distance

    /** The sprite's place, in meters ([vectorX], [vectorY]). */
    var x: Float
        get() = vectorX
        set(value) {
            // Writes go through the observable vectorX/vectorY, so an attached sprite moves at
            // once.
            vectorX = value
        }

    var y: Float
        get() = vectorY
        set(value) {
            vectorY = value
        }

    // Forms the town, airport and station parts call.
    /** Scratch colour transforms of the stage for tinting by light, snow and distance. */
    val stageRequired: color.ColorTransforms get() = color.ColorTransforms.instance

    fun requireStage2(): color.ColorTransforms = color.ColorTransforms.instance

    fun requireView(): LandscapeView = getRequiredPart()

    fun requireParent2(): LandscapePart = requireParent()

    fun isPlay(): Boolean = isPlaying()

    fun dispose2() = dispose()

    /** The landscape's context, as the parts hand it to their sounds. */
    val settings: LandscapeContext get() = context

    /** The part's container; when no container of its own is set, the one getContainer() finds (sprite, parent's). */
    private fun DisplayObjectContainer?.orFound(): DisplayObjectContainer = this ?: getContainer()
    /**
     * These apply to a nullable container receiver, so a call on an unset container goes to the
     * one getContainer() finds instead.
     */
    protected fun DisplayObjectContainer?.getChildByName(name: String): DisplayObject = orFound().getChildByName(name)
    protected fun DisplayObjectContainer?.getChildByNameOrNull(name: String): DisplayObject? = orFound().getChildByNameOrNull(name)
    protected fun DisplayObjectContainer?.addChild(child: DisplayObject) = orFound().addChild(child)
    protected fun DisplayObjectContainer?.addChildAt(child: DisplayObject, index: Int) = orFound().addChildAt(child, index)
    protected fun DisplayObjectContainer?.removeChildren() = orFound().removeChildren()
    /** The parent part, as the part type its caller knows it is. */
    @Suppress("UNCHECKED_CAST")
    fun <T> parent(): T = parent as T

    /**
     * Throws IllegalStateException when there is no parent. A wrong T fails where the result is
     * used, not here.
     */
    @JvmName("requireParentOf")
    @Suppress("UNCHECKED_CAST")
    fun <T : LandscapePart> requireParent(): T = checkNotNull(parent) as T

    /**
     * Bypasses doAttachSprite(), so no offset is recorded and detachSprite() has no position to
     * restore.
     */
    @JvmName("setSpriteValue")
    fun setSprite(value: DisplayObject?) {
        sprite = value
    }

    fun remove(part: LandscapePart) = removeChild2(part)

    /** Disposes every child part. */
    fun removeAll() = removeAllChildren()

    fun isVisible(): Boolean = visible

    /** How fast the landscape's time runs against real time. */
    fun getTimeSpeed(): Float = context.timeSpeed

    @JvmName("contextOf")
    fun getContext(): LandscapeContext = context

    /** [applyColor] with its arguments named as the parts name them. */
    @JvmName("applyColorTo")
    protected fun applyColor(obj: DisplayObject, targetColor: Float, thing: String) = applyColor(obj, targetColor, thing as String?)

    /** The part's height above its base, meters (a pole's). */
    var vectorY2: Float = 0f

    /** The vector scale of the landscape's art (as an actor's landscapeVectorScale). */
    fun scale(): Float = getPixelsPerMeter()

    /** The part's display object ([sprite]). */
    val displayObject: DisplayObject? get() = sprite

    /** Attached and visible. */
    fun isShown(): Boolean = attached && visible

    /**
     * Reflects startShallow() only; attached is a separate flag.
     */
    val isStarted: Boolean get() = started

    /** The node at [path] under [parent], or under the part's container when [parent] is null. */
    protected fun DisplayUtil.requireByPath(parent: DisplayObjectContainer?, path: String) =
        requireByPath(parent ?: getContainer(), path)
}
