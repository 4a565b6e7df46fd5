/*
 * Base display container for a landscape. It owns a root layer whose views part holds the current
 * LandscapeView, and it ties that layer to a LandscapeContext, a LandscapeInfo and a stage. Calls
 * go in this order. initialize sets the stage, context and info, runs the subclass doInit,
 * initialises the root layer and adds a context observer. attach then subscribes to info, context
 * and per-frame stage events and forwards each to the root layer, and detach undoes those
 * subscriptions. Play, active and season-load state are tracked here and announced through the
 * signals, and failed content tasks wait in pendingTasks until flushPendingTasks answers them.
 */
package app.landscape2

import projection.Projector
import device.Device
import app.observer.ContextObserver
import app.thread.Clock
import app.sky.SkyContainer
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.event.BooleanSignal
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import weather2.WeatherStage
import id.LandscapeContext
import scene.UpdateDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

abstract class Landscape : DisplayObjectContainer() {
    /** The ground levels that scenes put actors on. */
    object Ground {
        val ROAD: app.arena.ArenaLevel.LevelId = app.walk.LevelLookup.AreaType.ROAD
    }

    companion object {
        private var testMode = false

        fun isTestMode(): Boolean {
            return testMode
        }

        /** A lite landscape leaves costly effects out: the device is low on memory. */
        fun isLite(): Boolean = device.Device.isLimited
    }

    var landscapeId: String? = null

    var transform: LandscapeTransform? = null

    private var play: Boolean = false

    private var seasonLoadRequestCounter = 0

    var info: LandscapeInfo? = null
        set(value) {
            field = value
            // After the value is stored, the calling thread is checked through threadController.
            threadController.checkThread()
        }

    lateinit var context: LandscapeContext

    var lastActiveTime: Long = 0
        private set

    protected var viewRoot: TextureAtlasLoadTask? = null
    private var attached = false
    private var active = false
    private var contextInitialized = false
    private var contextObserver: ContextObserver? = null

    @JvmField
    protected var localPath: String? = null
    private var landscapeViewRef: LandscapeView? = null

    val onChange = EventSignal()

    @JvmField
    var sizeChangeSignal: BooleanSignal = BooleanSignal()

    @JvmField
    var seasonLoadFinished: EventSignal = EventSignal()

    @JvmField
    var viewChangedSignal: EventSignal = EventSignal()

    @JvmField
    var playChangeSignal: BooleanSignal = BooleanSignal()

    @JvmField
    var readySignal: EventSignal = EventSignal()

    @JvmField
    var stateChangeSignal: EventSignal = EventSignal()
    val shots: WallpaperColorsHolder = WallpaperColorsHolder()
    /**
     * -1 means no size has been set yet, and layoutMode returns 0 while either size is -1.
     */
    var viewportWidth: Int = -1
        private set

    var viewportHeight: Int = -1
        private set

    /**
     * When not -1, this replaces viewportHeight in getEffectiveHeight, and getLayoutInfo reports a
     * crop when it is smaller than viewportHeight.
     */
    var viewportHeightOverride: Int = -1

    private var pendingTasks: ArrayList<TaskEvent?> = ArrayList()

    // Keeps failed content tasks until flushPendingTasks() is called.
    private val taskListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            pendingTasks.add(value)
            // Adds one outstanding response to the event, answered later through its
            // finishCallback in flushPendingTasks.
            value.pendingAsyncResponseCount++
        }
    }

    @JvmField
    val rootPart: LandscapeRootLayer

    val viewsPart: LandscapePart

    val contentWatcher: CompositeTask

    private var creationException: Exception

    // Fired when the landscape view's transform changes.
    private val resetCallback: (Any?) -> Unit

    private val landscapeInfoListener: EventListener<Event>

    private val contextListener: EventListener<DataEvent>

    private val stageListener: EventListener<Any?>

    // Idle time after which resume() resets the view transform.
    private val staleTimeoutMs: Long

    init {
        // play is already false here, so this call returns at once and never touches rootPart
        // before it exists.
        setPlay(false)
        rootPart = LandscapeRootLayer(this)
        viewsPart = LandscapePart("views")
        rootPart.addChild2(viewsPart)
        name = "landscape"
        contentWatcher = CompositeTask()
        contentWatcher.name = "Landscape content watcher"
        contentWatcher.setWatcher(true)
        // Errors from tasks added through addTask reach pendingTasks via taskListener.
        contentWatcher.onErrorSignal.add(taskListener)
        creationException = Exception()
        resetCallback = {
            readySignal.dispatch()
        }
        // The subclass hook runs before the root layer sees the delta. The event data must be a
        // LandscapeInfoDelta, or the cast throws.
        landscapeInfoListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                val delta = (value as DataEvent).data as LandscapeInfoDelta
                onLandscapeInfoChanged(delta)
                rootPart.updateLandscape(delta)
            }
        }
        // The subclass is told first, then the root layer updates with the UpdateDelta carried by
        // the event.
        contextListener = object : EventListener<DataEvent> {
            override fun onEvent(value: DataEvent) {
                val delta = value.data as UpdateDelta
                onContextChanged()
                rootPart.update(delta)
            }
        }
        stageListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                rootPart.refresh()
            }
        }
        // 5 seconds when MpLogger.rd is set, 5 minutes otherwise.
        staleTimeoutMs = if (MpLogger.rd) 5000L else 300000L
    }

    var landscapeView: LandscapeView
        get() {
            // Reading this before any view has been set throws IllegalStateException.
            val t = landscapeViewRef
            if (t != null) {
                return t
            } else {
                throw IllegalStateException("Required value was null.")
            }
        }
        set(value) {
            val t = landscapeViewRef
            // Assigning the same instance is a no-op, so viewChangedSignal does not fire.
            if (t === value) return
            // The old view is removed and its callback dropped, so its transform changes no longer
            // dispatch readySignal.
            if (t != null) {
                viewsPart.removeChild2(t)
                t.transformChangedEvent.remove(resetCallback)
            }
            // The view is added only if it is not already a child of viewsPart, which avoids
            // adding it twice.
            if (viewsPart !== value.parent) {
                viewsPart.addChild2(value)
            }
            landscapeViewRef = value
            value.transformChangedEvent.add(resetCallback)
            viewChangedSignal.dispatch()
        }

    var camera: Projector
        get() {
            return landscapeView.getOverlayEffect()
        }
        set(value) {
            landscapeView.setOverlayEffect(value)
        }

    fun isPlay(): Boolean {
        return play
    }

    fun setPlay(p: Boolean) {
        if (play == p) return
        play = p
        // Before initialize, or after dispose, only the flag changes. Visibility, onPlayChanged
        // and playChangeSignal are skipped, and a later call with the same value returns early
        // without replaying them.
        if (contextInitialized && !isDisposed) {
            rootPart.propagateVisible(p)
            onPlayChanged(p)
            playChangeSignal.dispatch(null)
        }
    }

    fun detach() {
        p("Landscape.detach(), id=" + info?.id)
        attached = false
        // requireStage and requireInfo throw when the stage or info is missing, so detach needs
        // initialize to have run.
        requireStage().frameEvents.remove(stageListener)
        context.onChange.remove(contextListener)
        requireInfo().onChange.remove(landscapeInfoListener)
        // The observer is disposed here, and attach builds a new one because contextObserver
        // becomes null.
        val z: ContextObserver? = contextObserver
        if ((z != null)) {
            rootPart.removeChild2(z)
            z.dispose()
            contextObserver = null
        }
        rootPart.detach()
        onDetach()
    }

    fun markActive() {
        // resume compares against this time to decide whether the view has gone stale. The tree is
        // deactivated only while the landscape is attached.
        lastActiveTime = time.Clock.now()
        active = false
        if (attached) {
            rootPart.deactivateTree()
        }
    }

    protected open fun onAttachEnd() {
    }

    protected open fun onAttachBegin() {
    }

    protected open fun addPreloadWork(parent: CompositeTask) {
    }

    protected open fun onDetach() {
    }

    protected open fun onLandscapeInfoChanged(delta: LandscapeInfoDelta) {
    }

    fun setViewportSize(width: Int, height: Int) {
        if (this.viewportWidth == width && this.viewportHeight == height) {
            return
        }
        // A zero in either dimension is rejected: it is logged and the previous size is kept.
        if (width != 0 && height != 0) {
            this.viewportWidth = width
            this.viewportHeight = height
            return
        }
        severe("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width
                + ", viewportHeight=" + height)
    }

    protected open fun onInputEvent(e: KeyEvent2) {
    }

    protected open fun onContextChanged() {
    }

    open fun captureShot(shotId: String, callback: () -> Unit) {
        callback.invoke()
    }

    protected open fun onPlayChanged(play: Boolean) {
    }

    open fun setTrack(trackId: String) {
    }

    /** Shows the named surprise; landscapes that have surprises override this. */
    open fun openSurprise(name: String?) {
    }

    protected open fun isShotSkipped(shotId: String?): Boolean {
        return false
    }

    fun showShot(shotId: String?) {
        if (isShotSkipped(shotId)) {
            return
        }
        rootPart.hasPartNamed(shotId)
    }

    val assetsUrl: String?
        get() {
            val u = localPath
            if ((u != null)) {
                return "assets://" + u
            } else {
                return null
            }
        }

    /**
     * The main child's y plus the landscape height scaled by the child's scale, truncated. For
     * example, y 100, height 500 and scale 1.5 give 850.
     */
    open val horizonY: Int
        get() {
            val child = landscapeView.landscapeHolder.mainChild
            val y = child.y
            return (y + landscapeView.landscapeHeight * child.scale).toInt()
        }

    val landscapeHeight: Int
        get() {
            return landscapeView.landscapeHeight
        }

    fun getScene(): LandscapeRenderer {
        return landscapeView.landscapeHolder
    }

    /**
     * Returns 0 until both sizes are known, and 2 when width is at least height. For portrait
     * viewports it returns 1 when widthDp is under 600 or width is at most 70% of height,
     * otherwise 2. Example: 720x1280 at density 2 gives widthDp 57600, but 720 <= 896, so the
     * result is 1. 1000x1200 gives 1000 > 840, so the result is 2.
     */
    val layoutMode: Int
        get() {
            val width = viewportWidth
            if (width == -1) return 0
            if (viewportHeight == -1) return 0
            if (width < viewportHeight) {
                val widthDp = width / Device.density * 160.0f
                if (widthDp < 600.0f || viewportWidth.toFloat() <= viewportHeight * 0.7f) {
                    return 1
                }
                return 2
            }
            return 2
        }

    val ambientSource: SkyContainer
        get() {
            return landscapeView.skyLayer
        }

    val rootDisplay: TextureAtlas?
        get() {
            return viewRoot?.atlas
        }

    val timeSlot: Int
        get() = landscapeView.landscapeWidth

    /**
     * The cast throws if the stage is null or is not a WeatherStage.
     */
    val yoStage: WeatherStage
        get() = (stage as WeatherStage)

    fun hasPendingTasks(): Boolean {
        return !(pendingTasks.size == 0)
    }

    fun getRenderer(): GlRenderStage {
        return (stage ?: throw IllegalStateException("Required value was null.")).renderer
    }

    fun initialize(context: LandscapeContext, info: LandscapeInfo) {
        threadController.checkThread()
        // This is set before doInit, so setPlay calls made during subclass setup propagate to the
        // root layer.
        contextInitialized = true
        stage = context.stage
        this.context = context
        this.info = info
        localPath = info.localPath
        // Subclass setup runs before the root layer is initialised and before onChange is
        // dispatched.
        doInit()
        rootPart.init()
        onChange.dispatch()
        val f_ = ContextObserver(context)
        rootPart.addChild2(f_)
        contextObserver = f_
    }

    fun isActive(): Boolean {
        return active
    }

    fun isAttached(): Boolean {
        return attached
    }

    fun isContextInitialized(): Boolean {
        return contextInitialized
    }

    /**
     * True while beginSeasonLoad calls outnumber endSeasonLoad calls.
     */
    val isLoadingSeason: Boolean
        get() {
            return !(seasonLoadRequestCounter == 0)
        }

    fun handleInput(e: KeyEvent2) {
        onInputEvent(e)
        // The subclass sees the event first; if it marks the event consumed, the root layer never
        // receives it.
        if (!e.consumed) {
            rootPart.dispatchEvent(e)
        }
    }

    fun refreshRootPart() {
        rootPart.refresh()
    }

    /**
     * Inserts mc before the first visible child that is nearer than distance, which keeps children
     * ordered far to near. Invisible children are passed over. Example: visible children at 100,
     * 50 and 10 metres with distance 30 put mc at index 2. If no child is nearer, mc is appended
     * at the end.
     */
    fun addChildByDistance(
        parent: DisplayObjectContainer,
        mc: DisplayObject,
        distance: Float
    ) {
        val size: Int = parent.children.size
        var i = 0
        for (i2 in 0 until size) {
            val childAt: DisplayObject = parent.getChildAt(i2)
            if (childAt.isVisible) {
                var distanceMeters: Float = childAt.distanceMeters
                // A set pseudoZ overrides distanceMeters. It is divided by the overlay effect's
                // scale when there is an effect layer, otherwise by 1.
                if (!java.lang.Float.isNaN(childAt.pseudoZ)) {
                    val f2 = if (landscapeView.hasEffectLayer()) landscapeView.getOverlayEffect().scale else 1.0f
                    distanceMeters = childAt.pseudoZ / f2
                }
                if (distanceMeters < distance) break
            }
            i++
        }
        parent.addChildAt(mc, i)
    }

    /**
     * Each call must pair with an earlier beginSeasonLoad. When the count returns to 0,
     * seasonLoadFinished fires. Example: two begins and then two ends fire the signal only on the
     * second end.
     */
    fun endSeasonLoad() {
        val i = seasonLoadRequestCounter - 1
        seasonLoadRequestCounter = i
        // The counter stays negative after this throws.
        if (i < 0) {
            throw RuntimeException(
                ("\n    seasonLoadRequestCounter < 0, log...\n    " + MpLogger.buildLimitedLog() + "\n    ").trimIndent()
            )
        }
        if (i == 0) {
            seasonLoadFinished.dispatch()
        }
    }

    fun beginSeasonLoad() {
        seasonLoadRequestCounter++
    }

    fun refreshParts() {
        rootPart.attachChildrenShallow()
    }

    protected abstract fun doInit()

    open fun onDeactivate() {
    }

    fun requireAssetsUrl(): String {
        return assetsUrl ?: throw IllegalStateException("Required value was null.")
    }

    fun resume() {
        active = true
        if (attached) {
            rootPart.enterTree()
        }
        // A lastActiveTime of 0 means markActive never ran, so the view is not reset. Example:
        // markActive at 1000 ms and resume at 400000 ms is 399000 ms idle, which exceeds 300000,
        // so the user transform is restored.
        if (lastActiveTime != 0L && time.Clock.now() - lastActiveTime > staleTimeoutMs) {
            landscapeView.setTransform(landscapeView.getUserTransform())
        }
    }

    fun requireInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    fun requireRootDisplay(): TextureAtlas {
        return rootDisplay ?: throw IllegalStateException("Required value was null.")
    }

    fun attach() {
        p("Landscape.attach(), id=" + info?.id)
        attached = true
        onAttachBegin()
        // Rebuilds the observer that detach disposed. Right after initialize the observer already
        // exists, so none is added.
        if (contextObserver == null) {
            val f_ = ContextObserver(context)
            rootPart.addChild2(f_)
            contextObserver = f_
        }
        rootPart.attach()
        onAttachEnd()
        // Subscriptions are added after onAttachEnd, so info, context and frame events reach the
        // root layer only once attach has completed.
        requireInfo().onChange.add(landscapeInfoListener)
        context.onChange.add(contextListener)
        (stage ?: throw IllegalStateException("Required value was null.")).frameEvents.add(stageListener)
    }

    /** Places the view again for the current viewport and transform, telling its listeners. */
    fun resetInteraction() {
        landscapeViewRef?.refreshPosition()
    }

    /** The height the landscape's content takes, in pixels. */
    fun getContentHeight(): Float = getEffectiveHeight().toFloat()

    /** How the landscape lies in its view: cropped when its content is shorter than the view. */
    class LayoutInfo(val isCropped: Boolean)

    /**
     * Example: viewportHeight 1280 with an override of 1000 is cropped, and getEffectiveHeight
     * returns 1000. An override of -1 is never cropped.
     */
    fun getLayoutInfo(): LayoutInfo = LayoutInfo(viewportHeightOverride != -1 && viewportHeightOverride < viewportHeight)

    fun getEffectiveHeight(): Int {
        val h = this.viewportHeightOverride
        return if (h == -1) viewportHeight else h
    }

    fun addTask(task: RsTask) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    /**
     * Does nothing when the list is empty. The list is swapped out before the callbacks run, so a
     * task that fails during a callback lands in the new list and waits for the next flush. Null
     * entries are skipped.
     */
    fun flushPendingTasks(success: Boolean, cached: Boolean) {
        if (pendingTasks.size == 0) {
            return
        }
        val list = pendingTasks
        pendingTasks = ArrayList()
        val size: Int = list.size
        for (i in 0 until size) {
            list[i]?.finishCallback?.onResult(success, cached)
        }
    }

    /**
     * Builds a composite holding the subclass's preload work followed by the root layer's preload
     * task, if it has one.
     */
    fun createPreloadTask(): RsTask {
        val m_ = CompositeTask()
        m_.name = "Landscape preload, landscape=" + this
        this.addPreloadWork(m_)
        val d_ = rootPart.requestCompositePreloadTask()
        if (d_ != null) {
            m_.add(d_)
        }
        return m_
    }

    override fun doBeforeChildrenDispose() {
        // Throws IllegalStateException if the root layer has already been disposed.
        check(!rootPart.disposed) { "rootPart is already disposed" }
        rootPart.dispose()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(taskListener)
        val h = info
        // Info is disposed here only when its threadController is not Clock.mainThread.
        if ((h != null) && h.threadController != Clock.mainThread) {
            h.dispose()
        }
        super.doDispose()
    }

    // Forms the landscapes call these members by.
    val isPlay: Boolean @JvmName("isPlayValue") get() = isPlay()

    @JvmName("setLandscapeViewValue")
    fun setLandscapeView(view: LandscapeView) {
        landscapeView = view
    }

    /** How the landscape's texts are resolved. */
    var textResolver: text.TextResolver = text.TextResolver.DEFAULT
        private set

    fun setTextResolver(value: text.TextResolver) {
        textResolver = value
    }

    /** The moment the landscape shows. */
    val clock: time.WeatherState get() = context.moment

    fun getWeather(): weather.WorldContext = context.weather

    /** The weather and the sun of the shown moment. */
    fun getWorldContext(): weather.WorldContext = context.weather

    /** Wind speed now, m/s. */
    fun getWindSpeed(): Float = context.weather.wind.speed

    /**
     * Throws IllegalStateException when the context has no momentModel.
     */
    fun getMomentModel(): moment.MomentModel = checkNotNull(context.momentModel)

    /** Runs [task] as one of the landscape's loads (addTask). */
    fun enqueue(task: RsTask) = addTask(task)

    /** The key the landscape's texts are resolved under: its id, unless it shows its texts as written. */
    fun textKey(): String? = if (textResolver === text.TextResolver.DEFAULT) null else info?.id

    /** The landscape's sound manager, made on first use. */
    fun getSoundManager(): sound.SoundManager =
        context.soundManager ?: sound.SoundManager().also { context.soundManager = it }
}

/** The base of the built-in landscapes. */
typealias BaseLandscape = Landscape
