/*
 * Implements a clickable HUD button made of a background skin, an optional icon image and an
 * optional text label, laid out with padding and a gap. Most property setters only set dirty flags
 * and call invalidate; onUpdate consumes those flags, picks the background skin, installs the
 * pending icon, sizes the button from its content and positions skin, icon and label. Pointer
 * events arrive through motionListener and move state between resting (1) and pressed (2). A
 * release over the button, or a key press, toggles selection when canToggle is set and dispatches
 * onClick. While the button is on a stage, color and alpha are read from the stage's touchSystem
 * by key and reapplied when it signals a change.
 */
package app.hud

import kotlin.math.floor
import i18n.Localizer
import kotlin.math.max
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import time.units.DelegateFactory

open class RsButton : Control() {
    companion object {

    }

    /**
     * Each of the three signals is dispatched with this button as payload: onClick after a
     * completed press or a key press, selectedSignal on every isSelected change, stateSignal on
     * every state change.
     */
    val onClick = BooleanSignal(false)
    val selectedSignal = BooleanSignal(false)
    val stateSignal = BooleanSignal(false)
    /**
     * Returned as styleName, so setTypeName changes which style the button picks up.
     */
    private var typeName = "RsButton"

    private var labelText: LabelText? = null
    var ignoreLayout = false
    /**
     * Set by changes to state, selection or any of the three skin properties; onUpdate then reruns
     * updateSkinSelection.
     */
    private var skinDirty = false
    /**
     * Set when pendingTextSkin, iconColor or isWorldEnabled changes; onUpdate then runs
     * updateTextSkin, which reinstalls the icon and reapplies its color and alpha.
     */
    private var textSkinDirty = false
    var canToggle = false
    /** False for buttons styled by their name (e.g. game buttons) rather than the default button style. */
    var defaultStyle = true
    private var currentSkin: DisplayObject? = null
    private var pressedOverrideSkin: DisplayObject? = null
    private var rotateOnPress = false
    lateinit var fontStyle: ControlPlacement
    /**
     * The icon waiting to be installed. It replaces textSkin only at the next onUpdate, so
     * textSkin still holds the old icon right after this is set.
     */
    var pendingTextSkin: SubTextureImage? = null
        set(value) {
            field = value
            textSkinDirty = true
            invalidate()
        }

    protected var textSkin: SubTextureImage? = null
        private set

    /**
     * Created on first need by updateTextSkin to hold the icon, and tinted as a whole by
     * applyTextSkinStyle.
     */
    protected var skinContainer: DisplayObjectContainer? = null
        private set
    /**
     * Key looked up in the stage's touchSystem for the alpha of icon and label; each change goes
     * through updateTextListener.
     */
    var alphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            updateTextListener(value)
        }
    var colorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            updateTextListener(value)
        }
    private var textListenerCount = 0
    /**
     * Observed value whose changes rerun updateFocusAlpha; its value -1 turns the dense effect
     * off.
     */
    private var focusTarget: ObservableValue? = null

    var text: String? by DelegateFactory.observable(null) { onTextChanged(it) }
    /**
     * 1 is the resting value and 2 marks a press in progress; each change refreshes the press
     * visual and dispatches stateSignal.
     */
    var state: Int by DelegateFactory.observable(1) { onStateChanged(it) }
    var isSelected: Boolean by DelegateFactory.observable(false) { onSelectedChanged(it) }
    /**
     * 1 centers the label, 2 puts it against the right edge, any other value starts it at
     * paddingLeft; only used when there is no icon.
     */
    var textAlign = 1
    /**
     * 0 puts the icon at the start edge (the right one in right-to-left locales), 1 centers it, 2
     * places it after the label and then needs a label to exist.
     */
    var iconAlign: Int by DelegateFactory.observable(1) { onIconAlignChanged(it) }
    /**
     * -1 means unset, which lets the colorKey value apply.
     */
    var iconColor: Int by DelegateFactory.observable(-1) { onIconColorChanged(it) }
    /**
     * NaN means unset, which lets the alphaKey value apply.
     */
    private var skinAlpha = Float.NaN
    var isIconVisible: Boolean by DelegateFactory.observable(true) { onIconVisibleChanged(it) }
    var isIconXFlip: Boolean by DelegateFactory.observable(false) { onIconXFlipChanged(it) }
    var defaultSkin: DisplayObject? by DelegateFactory.observable(null) { onDefaultSkinChanged(it) }
    var focusedSkin: DisplayObject? by DelegateFactory.observable(null) { onFocusedSkinChanged(it) }
    var selectedSkin: DisplayObject? by DelegateFactory.observable(null) { onSelectedSkinChanged(it) }
    var gap: Float by DelegateFactory.observable(0f) { onGapChanged(it) }
    var paddingLeft: Float by DelegateFactory.observable(0f) { onPaddingLeftChanged(it) }
    var paddingTop: Float by DelegateFactory.observable(0f) { onPaddingTopChanged(it) }
    var paddingRight: Float by DelegateFactory.observable(0f) { onPaddingRightChanged(it) }
    var paddingBottom: Float by DelegateFactory.observable(0f) { onPaddingBottomChanged(it) }

    private val motionListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The cast expects every onMotion event to be a PointerEvent.
            handlePointer(value as PointerEvent)
        }
    }

    private val styleListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyStyles()
        }
    }

    private val focusAlphaListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleFocusTargetChange()
        }
    }

    init {
        isInteractive = true
        setMotionAllowed(true)
    }

    val stageContext: ControlManager
        get() = requireStage().touchSystem

    var label: LabelText?
        get() = labelText
        set(value) {
            val old = labelText
            // The old label is detached before the new one is added; the current text is copied
            // over so a replaced label never shows stale text.
            if (old != null) removeChild(old)
            labelText = value
            val s = text
            if (s != null && value != null) value.text = s
            if (value != null) addChild(value)
            invalidateLayout()
        }

    override val styleName: String? get() {
        return typeName
    }

    open fun setTypeName(s: String) {
        typeName = s
    }

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
        paddingTop = value
        paddingBottom = value
    }

    fun setHorizontalPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
    }

    fun setVerticalPadding(value: Float) {
        paddingTop = value
        paddingBottom = value
    }

    fun setStartPadding(value: Float) {
        // When mirrored under a right-to-left locale the start side is the right one, so the value
        // lands in paddingRight; setEndPadding mirrors this.
        if (mirrored && Localizer.isRtl) paddingRight = value else paddingLeft = value
    }

    fun setEndPadding(value: Float) {
        if (mirrored && Localizer.isRtl) paddingLeft = value else paddingRight = value
    }

    private fun onTextChanged(s: String?) {
        var lbl = labelText
        // A label is only created here while on stage; text set earlier is applied by
        // doStageAdded.
        if (lbl == null && stage != null) lbl = getOrCreateLabel()
        if (lbl != null) lbl.text = s ?: ""
        invalidate()
    }

    private fun onStateChanged(value: Int) {
        skinDirty = true
        updatePressState()
        stateSignal.dispatch(this)
        invalidate()
    }

    private fun onSelectedChanged(value: Boolean) {
        skinDirty = true
        (currentSkin as? HighlightWidget)?.isSelected = value
        selectedSignal.dispatch(this)
        invalidate()
    }

    private fun onPaddingTopChanged(value: Float) {
        invalidate()
    }

    private fun onPaddingRightChanged(value: Float) {
        invalidate()
    }

    private fun onPaddingLeftChanged(value: Float) {
        invalidate()
    }

    private fun onPaddingBottomChanged(value: Float) {
        invalidate()
    }

    private fun onGapChanged(value: Float) {
        invalidate()
    }

    private fun onIconAlignChanged(value: Int) {
        invalidate()
    }

    private fun onSelectedSkinChanged(value: DisplayObject?) {
        skinDirty = true
        invalidate()
    }

    private fun onIconXFlipChanged(value: Boolean) {
        // Applied straight to the installed icon; updateTextSkin applies the same flag to any icon
        // installed later.
        textSkin?.setFlipped(value)
    }

    private fun onIconVisibleChanged(value: Boolean) {
        textSkin?.isVisible = value
    }

    private fun onIconColorChanged(value: Int) {
        textSkinDirty = true
        invalidate()
    }

    private fun onDefaultSkinChanged(value: DisplayObject?) {
        skinDirty = true
        invalidate()
    }

    private fun onFocusedSkinChanged(value: DisplayObject?) {
        skinDirty = true
        invalidate()
    }

    fun setFocusTarget(target: ObservableValue?) {
        val old = focusTarget
        if (old != target) {
            // The listener moves from the old target to the new one; a null target only detaches,
            // leaving the last isDense value in place.
            old?.changeEvent?.remove(focusAlphaListener)
            focusTarget = target
            if (target != null) {
                target.changeEvent.add(focusAlphaListener)
                updateFocusAlpha()
            }
        }
    }

    private fun updateFocusAlpha() {
        val target = focusTarget ?: return
        val highlight = defaultSkin as? HighlightWidget ?: return
        if (highlight.alphaOverride == 0f) return
        // Dense only when the target holds a value other than -1 and the sixth world-transform
        // entry plus the button height exceeds it, e.g. 300 + 48 against 320 gives dense. Nothing
        // changes when the default skin is not a HighlightWidget or its alphaOverride is 0.
        highlight.isDense = target.value != -1 && _worldTransform[5] + height > target.value
    }

    override fun onKeyPress(event: RsKeyEvent) {
        super.onKeyPress(event)
        // The key press is always consumed. The toggle runs before onPressed and onClick, so their
        // listeners already see the new isSelected.
        event.consumed = true
        if (canToggle) isSelected = !isSelected
        onPressed()
        onClick.dispatch(this)
    }

    private fun updatePressState() {
        val skin = currentSkin
        if (skin is VisibilityListener) {
            // The skin sees true only while a press is in progress and the pointer is over the
            // button, so moving off a held button clears the pressed look without ending the
            // press.
            skin.onVisibilityChanged(state == 2 && isHit)
        }
    }

    private fun handlePointer(value: PointerEvent) {
        if (isWorldEnabled) {
            // A second pointer (actionIndex above 0) captures the event and cancels any press
            // instead of starting one.
            if (value.actionIndex > 0) {
                value.isCaptured = true
                handleMultiTap()
            } else if (value.isDownAction == true) {
                value.isConsumed = true
                handleTouchBegin(value)
            } else if (value.isMoveAction == true) {
                handleTouchHover()
            } else if (value.isUpAction == true && state == 2) {
                handleTouchRelease(value)
            }
        }
    }

    private fun handleMultiTap() {
        resetPressedState()
    }

    private fun onFocusVisibleChange(value: Any?) {
        refreshState()
    }

    private fun handleTouchBegin(value: PointerEvent) {
        beginPress(value)
    }

    private fun handleTouchRelease(value: PointerEvent) {
        endPress(value)
    }

    private fun handleTouchHover() {
        refreshPressHover()
    }

    private fun handleFocusTargetChange() {
        updateFocusAlpha()
    }

    private fun resetPressedState() {
        if (state == 2) state = 1
    }

    private fun beginPress(value: PointerEvent) {
        state = 2
    }

    private fun endPress(value: PointerEvent) {
        if (state == 2) {
            state = 1
            // state returns to 1 first, so a click fires at most once per press; it needs an
            // action code other than 3 and a pointer still over the button.
            if (value.action != 3 && isHit) {
                value.isConsumed = true
                if (canToggle) isSelected = !isSelected
                onPressed()
                onClick.dispatch(this)
            }
        }
    }

    private fun refreshPressHover() {
        updatePressState()
    }

    private fun refreshState() {
        applyStyles()
        updateSkinSelection()
    }

    private fun updateLayoutSize(): Boolean {
        val noWidth = explicitWidth.isNaN()
        val noHeight = explicitHeight.isNaN()
        // With both sizes explicit nothing is measured and no resize is requested.
        if (!noWidth && !noHeight) return false

        val skin = textSkin
        var w = 0f
        var h = 0f
        // The icon counts only when ignoreLayout is false, and the gap only when a label follows.
        // Example: icon 20 wide, gap 4, label 50, padding 8 each side gives 20 + 4 + 50 + 16 = 90;
        // height is the larger of icon and label heights plus top and bottom padding.
        if (skin != null && !ignoreLayout) {
            if (noWidth) {
                w += skin.width
                if (labelText != null) w += gap
            }
            if (noHeight) h = skin.height
        }

        val lbl = labelText
        if (lbl != null) {
            if (noWidth) w += lbl.width
            if (noHeight) h = max(h, lbl.height)
        }

        return updateSize(w + (paddingLeft + paddingRight), h + (paddingTop + paddingBottom), false)
    }

    private fun updateTextSkin() {
        textSkinDirty = false
        val old = textSkin
        val next = pendingTextSkin
        // The old icon sits in skinContainer, which exists whenever an icon was installed before.
        if (old != null) checkNotNull(skinContainer).removeChild(old)
        textSkin = next
        if (next != null) {
            next.setFlipped(isIconXFlip)

            next.isVisible = isIconVisible
            var container = skinContainer
            if (container == null) {
                container = DisplayObjectContainer()
                addChild(container)
                skinContainer = container
            }

            container.addChild(next)
            // Style is reapplied because a fresh icon carries none of the current color or alpha.
            applyTextSkinStyle()
        }
    }

    private fun applyTextSkinStyle() {
        val ts = textSkin
        if (ts != null) {
            val stage = stage
            if (stage != null) {
                val manager = stage.touchSystem
                // An explicit iconColor beats the colorKey value and skinAlpha beats the alphaKey
                // value; -1 and NaN mark a value as unset.
                var colorValue = iconColor
                var alphaValue = skinAlpha
                val key = colorKey
                if (key != null) {
                    val value = manager.getIntProperty(key)
                    if (colorValue == -1 && value != -1) colorValue = value
                }

                val aKey = alphaKey
                if (aKey != null) {
                    val value = manager.getFloatProperty(aKey)
                    if (alphaValue.isNaN() && !value.isNaN()) alphaValue = value
                }

                // A highlighted button with visible focus overrides both with a fixed color and
                // full alpha.
                if (isHighlighted() && manager.focusManager.isFocusVisible) {
                    colorValue = 16777215
                    alphaValue = 1f
                }

                if (colorValue != -1) checkNotNull(skinContainer).setColorLight(colorValue)
                if (!alphaValue.isNaN()) {
                    // A disabled button shows its icon at half the chosen alpha, e.g. 0.8 becomes
                    // 0.4.
                    ts.alpha = if (!isWorldEnabled) alphaValue * 0.5f else alphaValue
                }
            }
        }
    }

    private fun applyIconStyle() {
        val icon = labelText
        if (icon != null) {
            val stage = stage
            if (stage != null) {
                val manager = stage.touchSystem
                // The label takes the keyed values directly, with no per-button override as the
                // icon has.
                var colorValue = manager.getIntProperty(colorKey)
                var alphaValue = manager.getFloatProperty(alphaKey)
                if (isHighlighted() && manager.focusManager.isFocusVisible) {
                    colorValue = 16777215
                    alphaValue = 1f
                }

                if (colorValue != -1) icon.multColor = colorValue
                if (!alphaValue.isNaN()) {
                    icon.alpha = if (!isWorldEnabled) alphaValue * 0.5f else alphaValue
                }
            }
        }
    }

    // Counts the style keys in use; the style listener is attached while at least one is set.
    private fun updateTextListener(s: String?) {
        textListenerCount += if (s == null) -1 else 1
        val stage = stage
        if (stage != null) {
            val manager = stage.touchSystem
            // Only reaching one key attaches styleListener and reaching zero detaches it; off
            // stage only the count moves, and doStageAdded attaches it later.
            if (textListenerCount == 1 && s != null) {
                manager.changed.add(styleListener)
            } else if (textListenerCount == 0) {
                manager.changed.remove(styleListener)
            }
        }
    }

    private fun updateSkinSelection() {
        skinDirty = false
        // Later checks win: the selected skin replaces the default, a pressed override replaces
        // both unless rotateOnPress is set, and the focused skin wins when highlighted with
        // visible focus.
        var skin = defaultSkin
        if (isSelected) skin = selectedSkin
        if (state == 2 && !rotateOnPress) {
            val pressed = pressedOverrideSkin
            if (pressed != null) skin = pressed
        }

        if (isHighlighted()) {
            val focused = focusedSkin
            if (focused != null && stageContext.focusManager.isFocusVisible) skin = focused
        }

        if (currentSkin != skin) {
            val old = currentSkin
            if (old != null) removeChild(old)
            currentSkin = skin
            // Index 0 keeps the background behind the icon container and the label.
            if (skin != null) addChildAt(skin, 0)
        }
    }

    protected open fun onPressed() {
    }

    /**
     * Open for subclasses; setHighlighted, doStageAdded, refreshState and styleListener all reach
     * the styling through here.
     */
    protected open fun applyStyles() {
        applyTextSkinStyle()
        applyIconStyle()
    }

    fun getOrCreateLabel(): LabelText {
        var lbl = labelText
        if (lbl == null) {
            // fontStyle is lateinit and read here, so it must be set before the first label is
            // made.
            lbl = TextFieldFactory.create(fontStyle)
            addChild(lbl)
            labelText = lbl
            val s = text
            lbl.text = s ?: ""
            applyIconStyle()
            invalidate()
        }
        return lbl
    }

    override fun onUpdate() {
        // Order matters: the skin is chosen and the icon installed before measuring, and measuring
        // precedes positioning, which reads width and height.
        if (pendingLayout || skinDirty) updateSkinSelection()
        if (textSkinDirty) updateTextSkin()
        updateLayoutSize()

        var f1 = 0f

        val skin = currentSkin
        if (skin != null) {
            DisplayUtil.setSize(skin, width, height)
            if (skin is HighlightWidget) skin.validate()
            // While pressed with rotateOnPress set, the skin is pivoted and rotated about its
            // center; otherwise every transform field is reset so no earlier rotation lingers.
            if (rotateOnPress && state == 2) {
                skin.x = floor((width / 2.0)).toFloat()
                skin.y = floor((height / 2.0)).toFloat()
                skin.pivotX = floor((width / 2.0)).toFloat()
                skin.pivotY = floor((height / 2.0)).toFloat()
                skin.rotation = 3.1415927f
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }

        val selected = selectedSkin
        if (selected != null) DisplayUtil.setSize(selected, width, height)

        val lbl = labelText
        val rtl = Localizer.isRtl

        val ts = textSkin
        if (ts != null) {
            // Example with width 100, icon 20 wide and paddingRight 8: align 0 in right-to-left
            // gives 100 - 20 - 8 = 72; align 1 gives 50 - 10 = 40.
            if (iconAlign == 0) {
                f1 = paddingLeft
                if (rtl) {
                    val f3 = width - ts.width
                    f1 = f3 - paddingRight
                }
            } else if (iconAlign == 1) {
                val f3 = width / 2f
                val h1 = ts.width / 2f
                f1 = f3 - h1
            }

            if (iconAlign == 2) {
                val g1 = paddingLeft
                val icon = checkNotNull(lbl)
                // The icon follows the label, e.g. paddingLeft 8, label 50 and gap 4 put it at 62.
                f1 = g1 + icon.width + gap
            }

            val f4 = height / 2f - ts.height / 2f
            ts.x = floor(f1.toDouble()).toFloat()
            ts.y = floor(f4.toDouble()).toFloat()
        }

        if (lbl != null) {
            if (ts != null) {
                if (iconAlign == 0) {
                    // The label follows the icon by gap, e.g. icon at 8 and 20 wide with gap 4
                    // gives 32; in right-to-left it ends gap before the icon instead.
                    val f4 = ts.x + ts.width
                    f1 = gap + f4
                    if (rtl) {
                        val f3 = ts.x - gap
                        f1 = f3 - lbl.width
                    }
                } else if (iconAlign == 2) {
                    f1 = paddingLeft
                }
            } else {
                // Centering and right alignment ignore padding; only the left case uses
                // paddingLeft.
                f1 = paddingLeft
                if (textAlign == 1) f1 = width / 2f - lbl.width / 2f
                if (textAlign == 2) f1 = width - lbl.width
            }

            // Centered in the padded area, e.g. paddingTop 4, paddingBottom 4, height 40 and label
            // 18 gives 4 + (40 - 18 - 8) / 2 = 11.
            val f4 = paddingTop + (height - lbl.height - paddingTop - paddingBottom) / 2f
            lbl.x = floor(f1.toDouble()).toFloat()
            lbl.y = floor(f4.toDouble()).toFloat()
            applyIconStyle()
        }
    }

    override fun isHighlighted(): Boolean {
        return super.isHighlighted()
    }

    override fun setHighlighted(z: Boolean) {
        super.setHighlighted(z)
        applyStyles()
    }

    override fun dragged() {
        super.dragged()
        resetPressedState()
    }

    override fun doStageAdded() {
        // Keys set while off stage counted but attached nothing, so the listener is attached here;
        // text set while off stage gets its label now.
        if (textListenerCount != 0) stageContext.changed.add(styleListener)
        stageContext.focusManager.focusHidden.add(::onFocusVisibleChange)
        super.doStageAdded()
        val s = text
        if (s != null) getOrCreateLabel().text = s
        onMotion.add(motionListener)
        applyStyles()
    }

    override fun doStageRemoved() {
        // Undoes doStageAdded while the stage is still reachable, before super.doStageRemoved
        // runs.
        val stage = checkNotNull(stage)
        val manager = stage.touchSystem
        if (textListenerCount != 0) manager.changed.remove(styleListener)
        manager.focusManager.focusHidden.remove(::onFocusVisibleChange)
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(z) {
        if (super.isWorldEnabled == z) return
        super.isWorldEnabled = z
        // Marking the icon dirty makes updateTextSkin rerun the styling, which halves alpha when
        // disabled.
        textSkinDirty = true
        invalidate()
        }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // The dense check reads the world transform, so it is redone whenever that transform is
        // recomputed.
        updateFocusAlpha()
    }

    /** The skin now shown behind the button's content. */
    protected fun getSkinContainer(): DisplayObject? = currentSkin

    /** Dispatched with the button when it is pressed (onClick). */
    val onPress: BooleanSignal get() = onClick

    /**
     * Plain setter methods under separate JVM names; each assigns the property, so its observer or
     * custom setter still runs.
     */
    @JvmName("assignFontStyle") fun setFontStyle(value: ControlPlacement) { fontStyle = value }

    @JvmName("assignPendingTextSkin") fun setPendingTextSkin(value: SubTextureImage?) { pendingTextSkin = value }

    @JvmName("assignIconAlign") fun setIconAlign(value: Int) { iconAlign = value }

    @JvmName("assignAlphaKey") fun setAlphaKey(value: String?) { alphaKey = value }

    @JvmName("assignColorKey") fun setColorKey(value: String?) { colorKey = value }

    @JvmName("assignGap") fun setGap(value: Float) { gap = value }

    @JvmName("assignMinWidth") fun setMinWidth(value: Float) { minWidth = value }

    @JvmName("assignMinHeight") fun setMinHeight(value: Float) { minHeight = value }

    @JvmName("assignPaddingTop") fun setPaddingTop(value: Float) { paddingTop = value }

    @JvmName("assignPaddingBottom") fun setPaddingBottom(value: Float) { paddingBottom = value }

    @JvmName("assignPaddingLeft") fun setPaddingLeft(value: Float) { paddingLeft = value }

    @JvmName("assignPaddingRight") fun setPaddingRight(value: Float) { paddingRight = value }

    @JvmName("assignDefaultSkin") fun setDefaultSkin(value: DisplayObject?) { defaultSkin = value }

    /** [onClick] under the name the GL view's buttons use. */
    val clickSignal: BooleanSignal get() = onClick

    @JvmName("setTextFn")
    fun setText(value: String) {
        text = value
    }
}
