/*
 * Root of a display tree that ties it to a GL renderer and to the id Clock.currentId() returns:
 * each new stage registers itself in a shared map under that id, so current() can find it, and
 * sets itself as the stage of its own tree. Its helpers (input dispatcher, box manager, sprite
 * system, control manager, font manager) are built lazily on first read, and setTexturePool hands
 * one atlas to both the sprite system and the font manager. Size, visibility and background colour
 * live here and are announced through BooleanSignals, while a timer fires frameEvents on each
 * tick. doDispose tears all of this down and removes the stage from the map.
 */
package rs.lib.mp.pixi

import app.skin.BoxManager
import app.thread.Clock
import color.ColorTransformUtils
import app.hud.ControlManager
import geometry.Point2
import j5.Physics
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import sprites.SpriteSystem
import time.Timer
import font.AndroidFontManager
import scene.actors.FontManager

abstract class RenderStage constructor(val renderer: GlRenderStage) : DisplayObjectContainer() {

    /**
     * Set only through setTexturePool and cleared by doDispose; requireTexturePool throws while it
     * is null.
     */
    private var texturePool: UiAtlas? = null

    val eventDispatcher: InteractionManager
        get() {
            return eventDispatcherHolder.value
        }

    private var stageId = 0L

    private var _isVisible = false

    private var backgroundColor: Int = 0
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    /**
     * Key of this stage in the shared map; starts as the Clock id at construction and becomes -1
     * after unregisterStage.
     */
    private var stageKey = Clock.currentId()

    val rsEvents = BooleanSignal()

    val glEvents = BooleanSignal()

    val visibilityEvents = BooleanSignal()

    /**
     * Dispatched by setSize, with a null value, after width or height has changed.
     */
    @JvmField
    var sizeEvent = BooleanSignal()

    val resizeEvents = BooleanSignal()

    /** Optional capabilities this stage offers, by id. */
    val features = StageFeatures()

    val frameEvents = BooleanSignal()

    /**
     * Forwards every tick of the stage's timer to frameEvents with a null value; kept in a field
     * so doDispose can remove this same listener.
     */
    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            frameEvents.dispatch(null)
        }
    }

    val leftColor = ColorTransformUtils.create()

    val rightColor = ColorTransformUtils.create()

    val topColor = ColorTransformUtils.create()

    /**
     * Background colour as red, green and blue in the range 0..1, filled by setBackgroundColor.
     */
    val tintRgb = floatArrayOf(0f, 0f, 0f)

    val quality: Int
        get() = if (_isVisible) 1 else 2

    val timeKey: Long
        get() = stageId

    /**
     * The four holders below share one pattern: the helper is built on the first read of its
     * property, not during construction.
     */
    private val eventDispatcherHolder: Lazy<InteractionManager> =
        lazy { createDispatcher(this) }

    val projector: BoxManager
        get() = projectorHolder.value

    private val projectorHolder: Lazy<BoxManager> =
        lazy { createProjector(this) }

    val spriteSystem: SpriteSystem
        get() {
            return spriteSystemHolder.value
        }

    private val spriteSystemHolder: Lazy<SpriteSystem> =
        lazy { createSpriteSystem(this) }

    val touchSystem: ControlManager
        get() {
            return touchSystemHolder.value
        }

    private val touchSystemHolder: Lazy<ControlManager> =
        lazy { createDrawerFactory(this) }

    /**
     * Rasterises the glyphs of the stage's texts into the texture pool's atlas; texts made without
     * a font manager use this one.
     */
    val fontManager: FontManager by lazy { AndroidFontManager(renderer) }

    private val timer: Timer

    /**
     * Runs after the holders above are assigned; registers the stage under its key, makes it the
     * stage of its own tree and starts the tick timer.
     */
    init {
        instances[stageKey] = this
        stage = this
        timer = Timer(43200000L).apply {
            onTick.add(timerListener)
            start()
        }
        isInteractive = true
    }

    /**
     * Throws IllegalStateException until setTexturePool has run, and again after doDispose has
     * cleared the pool.
     */
    fun requireTexturePool(): UiAtlas = checkNotNull(texturePool)

    /** A stage at least as tall as it is wide is in portrait. */
    fun isPortrait(): Boolean = height >= width

    /** isPortrait() as the time bar's timeline reads it. */
    @get:JvmName("isPortraitValue")
    val isPortrait: Boolean get() = isPortrait()

    /** The HUD's control manager ([touchSystem]) under the names the time bar's layers use. */
    val controlManager: ControlManager get() = touchSystem

    val uiManager: ControlManager get() = touchSystem

    @JvmName("getUiManagerFn")
    fun getUiManager(): ControlManager = touchSystem

    /**
     * Maps a screen edge into the container's local x: side 1 is screen x 0, side 2 is screen x =
     * width, and any other side throws.
     */
    fun getEdgeX(container: DisplayObjectContainer, side: Int): Float  {
        return when(side) {
            1 -> {
                container.globalToLocal(Point2(0f, 0f)).values[0]
            }
            2 -> {
                container.globalToLocal(Point2(width.toFloat(), 0f)).values[0]
            }
            else -> throw  IllegalStateException("Unexpected side=$side")
        }
    }

    fun getTopEdge(container: DisplayObjectContainer, side: Int): Float {
        // Only sides 3 (screen y 0) and 4 (screen y = height) pass; require throws
        // IllegalArgumentException for the rest before the when is reached.
        require(side == 3 || side == 4)
        return when(side) {
            3 -> {
                container.globalToLocal(Point2(0f, 0f)).values[1]
            }
            4 -> {
                container.globalToLocal(Point2(0f, height.toFloat())).values[1]
            }
            else -> throw IllegalStateException("Unexpected side=$side")
        }
    }

    /**
     * Sends the event at once to every listener of glEvents; no listener is added here.
     */
    fun addGlListener(glEvent: GlEvent) {
        glEvents.dispatch(glEvent)
    }

    /**
     * Sends the event at once to every listener of rsEvents.
     */
    fun addRsListener(glEvent: ScrollEvent) {
        rsEvents.dispatch(glEvent)
    }

    /**
     * Reading eventDispatcher here builds the InteractionManager on the first pointer event.
     */
    fun dispatchRsEvent(rsEvent: PointerEvent, time: Long) {
        eventDispatcher.handleEvent(rsEvent, time)
    }

    /**
     * The stage stays in the map under its previous key as well, which is why doDispose removes
     * every entry that points to it.
     */
    fun setStageKey(key: Long) {
        instances[key] = this
        stageKey = key
    }

    /**
     * Unpacks 0xRRGGBB into tintRgb; for example 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0. Bits
     * above the low 24 stay in backgroundColor but do not reach the tint.
     */
    fun setBackgroundColor(color: Int) {
        this.backgroundColor = color
        tintRgb[0] = (color shr 16 and 0xFF) / 255f
        tintRgb[1] = (color shr 8 and 0xFF) / 255f
        tintRgb[2] = (color and 0xFF) / 255f
    }

    /**
     * Both add paths set stageRoot so a direct child knows its stage; removeChild sets it back to
     * null.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    fun isVisible3(): Boolean = _isVisible

    /** isVisible3, and the stage's size in pixels, as the wallpaper's layout reads them. */
    fun isVisible2(): Boolean = isVisible3()

    fun getPixelWidth(): Int = width

    fun getPixelHeight(): Int = height

    /**
     * visibilityEvents fires only on a real change of the flag.
     */
    fun setVisible3(isVisible: Boolean) {
        if (this._isVisible == isVisible) return
        _isVisible = isVisible
        visibilityEvents.dispatch(null)
    }

    /**
     * Returns early when neither dimension changed, so no event fires. Otherwise the visible flag
     * follows the new shape, true when width ≤ height (1080×1920 gives true, 1920×1080 false),
     * before sizeEvent fires.
     */
    fun setSize(newWidth: Int, newHeight: Int) {
        if (width == newWidth && height == newHeight) return
        width = newWidth
        height = newHeight
        setVisible3(newWidth <= newHeight)
        sizeEvent.dispatch(null)
    }

    /**
     * Reading spriteSystem and fontManager here builds them if they were not built yet.
     */
    fun setTexturePool(value: UiAtlas) {
        texturePool = value
        spriteSystem.setAtlas(value)
        fontManager.setTexture(value)
    }

    /**
     * Reading spriteSystem, touchSystem and projector here creates any of them not built yet, just
     * before it is disposed.
     */
    override fun doDispose() {
        instances.values.removeAll { it === this }
        spriteSystem.dispose()
        fontManager.releaseAll()
        texturePool?.releaseTexture()
        texturePool = null
        touchSystem.dispose()
        projector.cancelValidation()
        // The tick listener is removed before the timer stops, so frameEvents gets no further
        // ticks from it.
        timer.onTick.remove(timerListener)
        timer.stop()
    }

    fun unregisterStage() {
        // Throws IllegalStateException unless the current key maps to this stage; afterwards
        // current() no longer finds it under that key.
        check(instances[stageKey] == this)
        instances.remove(stageKey)
        stageKey = -1L
    }

    override fun frameUpdate(time: Long) {
        // Steps the physics world for stageId with time divided by 1000, before any child updates.
        Physics.engine.getPhysics().updateWorld(stageId, time / 1000f)

        for (i in 0 until children.size) {
            children[i].frameUpdate(time)
        }
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    companion object {
        /**
         * Shared by all stages, key to stage; written by init and setStageKey, read by current()
         * and cleared by doDispose and unregisterStage.
         */
        private val instances = HashMap<Long, RenderStage>()

        /**
         * Throws IllegalStateException when no stage is registered under the caller's current
         * Clock id.
         */
        fun current(): RenderStage = checkNotNull(instances[Clock.currentId()])

        private fun createDispatcher(stage: RenderStage): InteractionManager =
            InteractionManager(stage)

        private fun createProjector(stage: RenderStage): BoxManager {
            return BoxManager(stage)
        }

        /**
         * The sprite system is built from the stage's renderer, not from the stage itself.
         */
        private fun createSpriteSystem(stage: RenderStage): SpriteSystem =
            StageDrawerFactory.createDrawer(stage.renderer)

        private fun createDrawerFactory(stage: RenderStage): ControlManager {
            return ControlManager(stage)
        }
    }

    interface RenderStageFactory {
        fun create(renderer: GlRenderStage): RenderStage
    }

    /** The stage's pointer input: its events go out through onEvent. */
    fun getInput(): InteractionManager = eventDispatcher

    /** The stage's background colour (RGB). */
    fun color(): Int = backgroundColor

    /** The stage's UI atlas (its texture pool), null before it is set. */
    fun getTextureAtlas(): UiAtlas? = texturePool

    /** The stage's control manager (touchSystem). */
    fun uiManager(): ControlManager = touchSystem
}
