/*
 * Base view that shows a moment. It wraps a scrollable layout container, an optional content
 * object and a title bar, and leaves content, overlay and layout work to subclasses. While on
 * stage it listens to the stage's touchSystem changes: each change re-reads color and alpha from
 * it and then calls onModelChanged. The scroll controller is attached only while the view has a
 * parent and isWorldEnabled is true, and this is rechecked whenever either of those may change.
 * doInit must run before anything touches scrolledContainer.
 */
package app.momentview

import geometry.Rect2
import app.hud.Control
import app.hud.ScrollController
import app.indicators.TimeLabel
import rs.lib.mp.ui.layout.VerticalLayout as ContainerLayout
import moment.MomentModel
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.LayoutContainer2
import scene.actors.LabelText
import title.TitleBar

abstract class AbstractMomentView(momentModel: MomentModel) : Control() {
    @JvmField
    var momentModel: MomentModel
    private var changeEvent = BooleanSignal()
    @JvmField
    var stateEvent = BooleanSignal()
    val title: TitleBar by lazy { TitleBar() }
    val layoutManager = ScrollController(this)
    @JvmField
    var isInteractionEnabled: Boolean = true
    @JvmField
    var content: DisplayObjectContainer? = null

    protected lateinit var scrolledContainer: LayoutContainer2
    @JvmField
    protected var isLayoutReady = false
    @JvmField
    protected var items: MutableList<Any?> = ArrayList()
    @JvmField
    protected var layoutState: Rect2
    @JvmField
    protected var padding = 5
    /**
     * Fires on every touchSystem change while on stage. The style is re-read before onModelChanged
     * so subclasses see the new color and alpha.
     */
    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            readStageAlpha()
            onModelChanged()
        }
    }
    private var styleColor = 0xffffff
    private var styleAlpha = 0f
    private var isTitleVisible = true

    init {
        this.layoutState = Rect2()
        this.momentModel = momentModel
    }


    /**
     * Reads the scroll controller's selectedIndex, not the size of items. InspectorFolder treats a
     * value above 0 as the full view having items.
     */
    val itemCount: Int
        get() = this.layoutManager.selectedIndex


    /**
     * Every read calls createContentModel, so whether callers get the same object each time
     * depends on the subclass.
     */
    val momentContent: LabelText
        get() = createContentModel()

    fun getAlpha2(): Float {
        return this.styleAlpha
    }

    fun getColor2(): Int {
        return this.styleColor
    }

    fun getOverlay(): TimeLabel {
        return createOverlayModel()
    }

    fun isTitleShown(): Boolean {
        return this.isTitleVisible
    }

    fun setTitleVisible(visible: Boolean) {
        // An unchanged flag returns early, so nest is called only on a real change.
        if (this.isTitleVisible == visible) {
            return
        }
        this.isTitleVisible = visible
        DisplayUtil.nest(this, this.title, visible)
    }


    protected abstract fun createContentModel(): LabelText
    protected abstract fun createOverlayModel(): TimeLabel
    protected abstract fun onModelChanged()

    protected fun refreshLayout() {
        // The style is read first so layoutContent works with the current alpha.
        readStageAlpha()
        layoutContent()
    }

    abstract fun layoutContent()

    override fun doDispose() {
        // layoutManager is disposed only if init ran.
        if (this.isInitialized()) {
            this.layoutManager.dispose()
        }
    }

    override fun doInit() {
        setMotionAllowed(true)
        this.scrolledContainer = LayoutContainer2(ContainerLayout())
        this.scrolledContainer!!.name = "container"
        this.scrolledContainer!!.setVisibleOnly(false)
        this.layoutManager.isEnabled = true
        this.layoutManager.lockedUp = true
        // Content set before init is added first, below the container and the title in child
        // order. Content assigned after init is not added here.
        val momentContent = this.content
        if (momentContent != null) {
            this.addChild(momentContent)
        }
        this.addChild(this.scrolledContainer!!)
        if (this.isTitleVisible) {
            this.addChild(this.title)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        readStageAlpha()
        // Subscribes after the first read so the view starts with current values. doStageRemoved
        // unsubscribes before calling super.
        this.requireStage().touchSystem.changed.add(this.stageListener)
        updateLayoutVisibility()
    }

    override fun doStageRemoved() {
        this.requireStage().touchSystem.changed.remove(this.stageListener)
        updateLayoutVisibility()
        super.doStageRemoved()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(enabled) {
        // The same value returns early so attachment and layout are not redone. Otherwise
        // attachment is rechecked and refreshLayout re-reads the possibly halved alpha.
        if (super.isWorldEnabled == enabled) {
            return
        }
        super.isWorldEnabled = enabled
        updateLayoutVisibility()
        refreshLayout()
    }

    override fun isMotionAllowed(e: RsMotionEvent): Boolean {
        // Motion is refused while the scroll controller is being dragged.
        return super.isMotionAllowed(e) && !this.layoutManager.isDragged
    }

    private fun readStageAlpha() {
        // When moment view is not on stage we do not have access to color properties.
        if (this.stage == null) return
        val style = this.requireStage().touchSystem
        this.styleColor = style.getIntProperty("color")
        var next = style.getFloatProperty("alpha")
        // A disabled world halves the alpha, e.g. 0.8 becomes 0.4. NaN is stored unchanged.
        if (!next.isNaN() && !this.isWorldEnabled) {
            next *= 0.5f
        }
        this.styleAlpha = next
    }

    private fun updateLayoutVisibility() {
        var enabled = false
        // The controller is enabled only when the view has a parent and the world is enabled.
        if (this.parent != null && this.isWorldEnabled) {
            enabled = true
        }
        // Comparing with hasMotionListener keeps attach or detach from running twice in a row.
        if (this.layoutManager.hasMotionListener() == enabled) {
            return
        }
        if (enabled) {
            this.layoutManager.attach(this)
        } else {
            this.layoutManager.detach()
        }
    }

    /** True while the view is shown in its folder. */
    fun isOpen(): Boolean = parent != null && isVisible

}
