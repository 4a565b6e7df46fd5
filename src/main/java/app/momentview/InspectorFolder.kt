/*
 * Folder that shows either a full moment view or a compact temperature indicator, and switches
 * between them with an animated transition. Progress runs from 0 (mini) to 1 (full) and drives
 * four things together: each view's fade, the skin highlight rectangle, and, when the full view
 * has no items, the moment content, which is moved into this folder so it can travel between the
 * mini label and its own place. The call order is startTransition, then setProgress (directly or
 * through animateTo), then finishTransition, which picks the final view from progress and restores
 * the content. A press followed by a release over the folder dispatches onViewChange. skin must be
 * assigned before init.
 */
package app.momentview

import animation.AlphaTransition
import animation.PositionTransition
import animation.RectangleTransition
import animation.Animation2
import animation.AnimationListener
import animation.Tween
import runtime.ValueWrapper
import geometry.Point2
import app.hud.Control
import app.hud.DeviceType
import app.hud.HighlightWidget
import app.hud.ObservableValue
import app.indicators.TemperatureIndicator
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import app.screen2.LandscapeHudView
import app.skin.LayoutBox
import kotlin.math.max
import kotlin.math.min

class InspectorFolder(
    private val screen: LandscapeHudView,
    private val fullView: AbstractMomentView,
    private val miniView: TemperatureIndicator
) : Control() {
    /**
     * Must be set before doInit, which inserts it at index 0 behind the views.
     */
    lateinit var skin: HighlightWidget
    /**
     * The view currently shown. It is assigned in doStageAdded and swapped in setFullViewActive,
     * and layout and hitTest use it.
     */
    lateinit var view: Control
    private var isPressed = false
    private var padding = 0

    /**
     * Its value is a y limit compared against the folder's bottom edge. -1 means no limit.
     */
    private var scrollModel: ObservableValue? = null

    /**
     * True during onUpdate, so size signals caused by this folder's own layout do not invalidate
     * it again.
     */
    private var inLayout = false
    private lateinit var skinRectangleTransition: RectangleTransition
    /**
     * Null when the full view has items, and then no content is moved.
     */
    private var inlineTransition: PositionTransition? = null

    /**
     * The content's original parent, which applyFinalState gives the content back to.
     */
    private var parentContainer: Control? = null
    private var needsLayout = false
    private var fullViewActive = false
    private var layoutChanged: BooleanSignal = BooleanSignal()
    @JvmField
    var onViewChange: BooleanSignal = BooleanSignal()
    private var folderName = "InspectorFolder"

    /**
     * 1 lets onUpdate place the view and skin. startTransition sets 2 so the transitions own those
     * positions until applyFinalState sets 1 again.
     */
    private var layoutMode = 1

    /**
     * Both fades run from alpha 0 to 1, and setProgress chooses how far along each is.
     */
    private val fullAlphaTransition = AlphaTransition(fullView.alphaWrapper)
    private val miniAlphaTransition = AlphaTransition(miniView.alphaWrapper)

    private val viewChangeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            handleViewChange(event as Event)
        }

        private fun handleViewChange(event: Event) {
            // Changes caused by this folder's own layout are ignored.
            if (inLayout) return
            this@InspectorFolder.invalidate()
        }
    }
    private val motionListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            handleMotion(event as PointerEvent)
        }

        private fun handleMotion(event: PointerEvent) {
            // An action index above 0 means a second pointer; an active press is cancelled and the
            // event captured so nothing else treats it as a tap.
            if (event.actionIndex > 0) {
                // More than one pointer cancels the press
                if (isPressed) {
                    setPressedState(false)
                    // The event is captured only when a press was actually active.
                    event.isCaptured = true
                }
                return
            }
            // A single pointer goes to the handler for its action.
            if (event.isDownAction) {
                handleTouchDown(event)
            } else if (event.isMoveAction) {
                handleTouchMove(event)
            } else if (event.isUpAction) {
                handleTouchUp(event)
            }
        }


    }

    private val scrollListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateSkinVisibility()
        }

    }

    init {
        this.name = "InspectorFolder"
        this.fullAlphaTransition.setStart(0f)
        this.fullAlphaTransition.setEnd(1f)
        this.miniAlphaTransition.setStart(0f)
        this.miniAlphaTransition.setEnd(1f)
        this.isInteractive = true
    }

    companion object

    /**
     * True when the full view's itemCount is above 0.
     */
    private fun hasFullViewItems(): Boolean {
        var fullViewItems = false
        if (fullView.itemCount > 0) fullViewItems = true
        return fullViewItems
    }

    /**
     * Ends a transition. The moved content goes back to its original parent at 0,0 and the mini
     * label shows again. The full view becomes interactive again. The active view gets full alpha
     * and the other is hidden, and the layout mode returns to 1.
     */
    private fun applyFinalState() {
        // Put the moment content back into its original container.
        if (this.inlineTransition != null) {
            val momentContent = this.fullView.momentContent
            this.miniView.txt.isVisible = true
            momentContent.x = 0f
            momentContent.y = 0f
            // parentContainer was set in the same transition that created inlineTransition.
            val parent = checkNotNull(this.parentContainer)
            parent.addChild(momentContent)
            parent.invalidate()
            // Validated at once so the content has its final place before the next frame.
            parent.validateNow()
        }

        this.fullView.isInteractive = true

        this.fullView.invalidate()
        this.fullView.validateNow()

        if (this.fullViewActive) {
            this.fullView.alpha = 1f
            this.miniView.isVisible = false
        } else {
            this.miniView.alpha = 1f
            this.fullView.isVisible = false
        }

        this.layoutMode = 1
    }

    private fun handleTouchDown(event: PointerEvent) {
        // A down that something else consumed starts no press.
        if (event.isConsumed) return
        setPressedState(true)
    }

    private fun handleTouchUp(event: PointerEvent) {
        // A tap counts only when the press started here, the pointer is still over the folder, the
        // event is not consumed and its action is not 3.
        if (this.isPressed && this.isHit && !event.isConsumed && event.action != 3) {
            onViewChange.dispatch(null)
        }
        setPressedState(false)
    }

    private fun handleTouchMove(event: PointerEvent) {
        // Moving keeps the press but updates the highlight, so sliding off the folder clears it.
        updateSkinPressed()
    }

    private fun updateSkinVisibility() {
        // Dense when element 5 of the world transform plus the height exceeds the model value. For
        // example 300 + 80 = 380 is above 350, so dense. No model, or a value of -1, leaves it
        // false.
        var dense = false
        val m = this.scrollModel
        val skin = this.skin
        if (m != null) {
            val f = m.value
            if (f != -1) {
                val wt = worldTransform
                val y = (wt[5] + height)
                dense = y > f
            }
        }
        skin.isDense = dense
    }

    private fun updateSkinPressed() {
        // Highlighted only while pressed and the pointer is over the folder.
        this.skin.onVisibilityChanged(this.isPressed && this.isHit)
    }


    /**
     * Prepares the move to the full view; setProgress then drives it. On a phone the view spans
     * the folder minus padding on both sides: width 400 with padding 10 gives width 380 at x 10.
     * Otherwise the view keeps its own width and is right-aligned: a 250-wide view gets x = 400 −
     * 250 − 10 = 140. The skin animates from its current rectangle to that one.
     */
    private fun transitionToFull() {
        this.layoutMode = 2
        if (this.fullView.parent !== this) addChild(this.fullView)
        this.fullView.isVisible = true
        // Local copy of the field, with the same value.
        val padding = padding

        val fullViewWidth: Int
        val fullViewX: Int
        if (this.screenLayout == DeviceType.PHONE) {
            fullViewWidth = (this.width).toInt() - this.padding * 2
            this.fullView.validateNow()
            fullViewX = padding
        } else {
            this.fullView.validateNow()
            fullViewWidth = (this.fullView.width).toInt()
            fullViewX = (this.width - fullViewWidth - padding).toInt()
        }
        this.fullView.x = fullViewX.toFloat()
        this.fullView.width = fullViewWidth.toFloat()

        this.fullView.validateNow()

        val fullViewHeight = (this.fullView.height).toInt()
        this.skinRectangleTransition.setStart(this.skin.x, this.skin.y, this.skin.width, this.skin.height)
        this.skinRectangleTransition.setEnd(fullViewX.toFloat(), 0f, fullViewWidth.toFloat(), fullViewHeight.toFloat())

        val momentContent = this.fullView.momentContent
        val txt = this.miniView.txt


        // With no items, the content is lifted into this folder. It starts over the mini label and
        // travels back to its own on-screen spot.
        if (!this.hasFullViewItems()) {
            // Move the moment content into this folder so it can travel between the views.
            val localPoint: Point2 = Point2(0f, 0f)
            momentContent.localToGlobal(localPoint, localPoint)
            // Converts the content's origin to this folder's coordinates, so the saved start is
            // its on-screen place before reparenting.
            this.globalToLocal(localPoint, localPoint)

            val startX = localPoint.values[0]
            val startY = localPoint.values[1]

            // The content's parent must be a Control, or the cast throws.
            val oldParent = momentContent.parent as Control

            oldParent.removeChild(momentContent)
            this.parentContainer = oldParent

            this.addChild(momentContent)

            localPoint.values[0] = 0f
            localPoint.values[1] = 0f
            txt.localToGlobal(localPoint, localPoint)
            this.globalToLocal(localPoint, localPoint)

            momentContent.x = localPoint.values[0]
            momentContent.y = localPoint.values[1]

            // One PositionTransition is reused across transitions and only its ends are reset.
            val t = this.inlineTransition ?:
                PositionTransition(
                        momentContent.xWrapper,
                        momentContent.yWrapper
                    ).also { this.inlineTransition = it }
            t.setStart(momentContent.x, momentContent.y)
            t.setEnd(startX, startY)

            // The label is hidden while the moved content travels, so the text does not show
            // twice.
            txt.isVisible = false
        } else {
            this.inlineTransition = null
        }

        // The full view starts transparent and fades in through fullAlphaTransition.
        this.fullView.alpha = 0f

        this.invalidate()
    }

    private fun transitionToMini() {
        // Mirror of transitionToFull. The mini view is right-aligned, e.g. width 400, mini width
        // 60, padding 10 gives x 330. The content travels from where it is now to the mini label.
        this.layoutMode = 2

        if (this.miniView.parent !== this) addChild(this.miniView)
        this.miniView.isVisible = true
        this.miniView.validateNow()

        val miniViewX = (this.width - this.miniView.width - this.padding).toInt()
        val miniViewWidth = (this.miniView.width).toInt()
        val miniViewHeight = (this.miniView.height).toInt()

        this.miniView.x = miniViewX.toFloat()
        this.miniView.y = 0f

        this.skinRectangleTransition.setStart(this.skin.x, this.skin.y, this.skin.width, this.skin.height)
        this.skinRectangleTransition.setEnd(miniViewX.toFloat(), 0f, miniViewWidth.toFloat(), miniViewHeight.toFloat())

        if (!this.hasFullViewItems()) {
            val momentContent = this.fullView.momentContent
            val txt = this.miniView.txt
            txt.isVisible = false

            val localPoint: Point2 = Point2(0f, 0f)
            momentContent.localToGlobal(localPoint, localPoint)
            this.globalToLocal(localPoint, localPoint)
            momentContent.x = localPoint.values[0]
            momentContent.y = localPoint.values[1]

            val t = (momentContent.parent as Control)
            t.removeChild(momentContent)
            this.parentContainer = t
            this.addChild(momentContent)


            localPoint.values[0] = 0f
            localPoint.values[1] = 0f
            txt.localToGlobal(localPoint, localPoint)
            this.globalToLocal(localPoint, localPoint)

            val endX = localPoint.values[0]
            val endY = localPoint.values[1]

            val transition = this.inlineTransition ?:
                        PositionTransition(momentContent.xWrapper, momentContent.yWrapper)
                            .also { this.inlineTransition = it }
            transition.setStart(momentContent.x, momentContent.y)
            transition.setEnd(endX, endY)
        } else {
            this.inlineTransition = null
        }

        this.fullView.isVisible = true
        // The full view stays shown at full alpha while the mini view starts at 0, so the mini
        // view appears over it.
        this.fullView.alpha = 1f
        this.miniView.alpha = 0f

        this.invalidate()
    }


    private fun setPressedState(v: Boolean) {
        // Repeated calls with the same value do not touch the skin.
        if (this.isPressed == v) return
        this.isPressed = v
        updateSkinPressed()
    }

    fun releasePress() {
        setPressedState(false)
    }

    fun finishTransition() {
        // Exactly 0.5 counts as mini. The flag is set before applyFinalState, which reads it.
        setFullViewActive(progress > 0.5f)
        this.applyFinalState()
    }

    fun getFullView(): AbstractMomentView {
        return this.fullView
    }

    fun getMiniView(): TemperatureIndicator {
        return this.miniView
    }

    val screenLayout: DeviceType
        get() = screen.rootView.screenLayout

    fun isFullViewActive(): Boolean {
        return this.fullViewActive
    }

    fun setFullViewActive(active: Boolean) {
        // If view is not set yet (before stage), only the flag changes, and doStageAdded picks the
        // view from it.
        if (fullViewActive == active) return
        this.fullViewActive = active

        val newView: Control = if (active) this.fullView else this.miniView
        this.fullView.isInteractive = active
        if (this::view.isInitialized && view !== newView) {
            this.view.sizeSignal.remove(viewChangeListener)
            // Removing from newView first keeps the listener from being added to it twice.
            newView.sizeSignal.remove(viewChangeListener)
            this.view.isVisible = false

            if (newView.parent !== this) addChild(newView)
            newView.isVisible = true
            newView.alpha = 1f
            this.view = newView

            newView.sizeSignal.add(viewChangeListener)
        }
        this.invalidate()
        // The layout runs at once so layoutChanged listeners see the new size.
        this.validate()
        this.layoutChanged.dispatch(null)
    }

    fun setPadding(v: Int) {
        if (padding == v) return
        this.padding = v
        this.invalidate()
    }

    fun setScrollModel(model: ObservableValue?) {
        if (this.scrollModel == model) return
        // clean up previous
        val oldModel = this.scrollModel
        // The old model is unsubscribed before the new one is subscribed.
        oldModel?.changeEvent?.remove(this.scrollListener)

        // set up new
        this.scrollModel = model
        val next = this.scrollModel
        next?.changeEvent?.add(this.scrollListener)
        // Density needs the world transform, so it is refreshed now only when on stage.
        if (model != null && this.stage != null) updateSkinVisibility()
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        val fullTransitionDuration = 0.0625f
        val miniTransitionDuration = 0.125f

        // The full view fades in only over the last sixteenth: progress 0.96875 gives (0.96875 −
        // 0.9375) / 0.0625 = 0.5.
        val p1 = max(0f, (progress - (1f - fullTransitionDuration)) * 1f / fullTransitionDuration)
        this.fullAlphaTransition.setValue(p1)


        // The mini view is visible only over the first eighth: progress 0 gives 1, and 0.0625
        // gives 0.5.
        this.miniAlphaTransition.setValue(
            min(1f, max(0f, (-progress + miniTransitionDuration) * 1f / miniTransitionDuration))
        )
        // The transitions start from the currently active state. With the full view active,
        // progress runs from 1 down to 0, so 1 − progress moves them from 0 to 1.
        this.skinRectangleTransition.setValue(if (this.fullViewActive) 1f - progress else progress)
        val t = this.inlineTransition
        t?.setValue(if (this.fullViewActive) 1f - progress else progress)
    }

    fun startTransition(full: Boolean) {
        // The full view stays non-interactive until applyFinalState.
        this.fullView.isInteractive = false
        if (full) {
            this.transitionToFull()
        } else {
            this.transitionToMini()
        }
    }

    fun requestLayout() {
        // This only sets the flag, which onUpdate clears.
        this.needsLayout = true
    }

    override fun doDispose() {
        this.onMotion.remove(this.motionListener)
        this.scrollModel?.changeEvent?.remove(this.scrollListener)
        if (this::view.isInitialized) this.view.sizeSignal.remove(viewChangeListener)
        progressTween?.dispose()

        // The full view is disposed only when it has no parent or belongs to this folder; under
        // any other parent an IllegalStateException is thrown. The mini view is disposed whenever
        // it is not disposed yet.
        if (!this.fullView.isDisposed) {
            if (this.fullView.parent == null || this.fullView.parent == this) {
                this.fullView.dispose()
            } else {
                throw IllegalStateException("Check failed.")
            }
        }

        if (!this.miniView.isDisposed) {
            this.miniView.dispose()
        }
    }

    override fun doInit() {
        val skin = this.skin
        this.addChildAt(skin, 0)
        // The rectangle transition writes the skin's x, y, width and height through its wrappers.
        this.skinRectangleTransition = RectangleTransition(
            skin.xWrapper,
            skin.yWrapper,
            skin.widthWrapper,
            skin.heightWrapper
        )
        this.setMotionAllowed(true)
        this.onMotion.add(this.motionListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The shown view follows fullViewActive, which may have been set while off stage.
        this.view = if (this.fullViewActive) this.fullView else this.miniView
        this.addChild(this.view)
    }

    override fun doStageRemoved() {
        // The view is removed only if it is still this folder's child.
        if (this.view.parent == this) this.removeChild(this.view)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // A drag ends any press, so it cannot become a tap.
        this.releasePress()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Only the active view's area counts. Coordinates are shifted into its space, e.g. x 150
        // on a view at x 140 is tested as 10.
        return this.view.hitTest((x - this.view.x), (y - this.view.y))
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // Moving the folder can change whether it passes the scroll limit.
        this.updateSkinVisibility()
    }

    override val styleName: String get() {
        return this.folderName
    }

    /**
     * Sizes the active view with the same rules as the transitions. The view and skin are placed
     * only in mode 1, so a running transition is not overwritten. The folder's height then follows
     * the view.
     */
    override fun onUpdate() {
        if (this.stage == null) return
        this.inLayout = true
        val w: Int
        val x: Int
        if (this.fullViewActive) {
            val pad = this.padding

            if ( screenLayout == DeviceType.PHONE) {
                w = (this.width).toInt() - padding * 2
                view.validateNow()
                x = pad
            } else {
                this.view.validateNow()
                w = this.view.width.toInt()
                x = (this.width - w - pad).toInt()
            }
            this.view.width = w.toFloat()
        } else {
            this.view.validateNow()
            x = (this.width - this.view.width - padding).toInt()
            w = this.view.width.toInt()
        }

        val h = this.view.height.toInt()
        if (this.layoutMode == 1) {
            this.view.x = x.toFloat()
            this.view.y = 0f
            DisplayUtil.setPositionAndSize(this.skin, x, 0, w, h)
            (this.skin as LayoutBox).validate()
        }

        this.updateSize(this.width, h.toFloat(), false)
        this.inLayout = false
        this.needsLayout = false
        this.updateSkinVisibility()
    }


    /** Transition progress: 0 shows the mini view, 1 the full view. */
    private var progress = 0f
    /**
     * Created on first animateTo and reused afterwards.
     */
    private var progressTween: Tween? = null

    fun getProgress(): Float = progress

    /** The folder takes no touches while a transition runs. */
    fun setTransitioning(transitioning: Boolean) {
        // A pending press is dropped so the transition cannot end in a tap.
        if (transitioning) releasePress()
        isInteractive = !transitioning
    }

    /** Runs the progress on to 1 (open) or 0 and finishes the transition there. */
    fun animateTo(open: Boolean) {
        // The tween writes progress through setProgress, so every step moves the fades, the skin
        // and the content. Only an end that was not cancelled finishes the transition.
        val tween = progressTween ?: Tween(object : ValueWrapper<Float> {
            override fun get(): Float = progress
            override fun set(value: Float) = setProgress(value)
        }).also { t ->
            t.addListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation2) {
                    if (!animation.cancelled) finishTransition()
                }
            })
            progressTween = t
        }
        // The same tween is retargeted, so a new call redirects a running animation.
        tween.target = if (open) 1f else 0f
        tween.start()
    }

    fun isFolderVisible(): Boolean = isVisible && parent != null

    /** Back to the folded state: no press, the mini view shown. */
    fun reset() {
        releasePress()
        // Does nothing to the views if the mini view is already active.
        setFullViewActive(false)
    }
}
