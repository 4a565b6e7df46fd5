/*
 * Wraps an optional content control with padding and keeps a skin display object behind it, sized
 * to the container. Skin changes are deferred: setters, press changes and stage entry set
 * skinUpdatePending and invalidate, and then onUpdate or getSkin calls updateSkin, which asks
 * chooseSkin for a skin and swaps it in at child index 0. onUpdate sizes the content from the
 * explicit size minus padding, validates it, and grows the container by the padding. An optional
 * ObservableValue switches a HighlightWidget default skin's dense mode from the container's world
 * transform.
 */
package rs.lib.mp.ui

import app.hud.Control
import app.hud.ControlManager
import app.hud.HighlightWidget
import app.hud.ObservableValue
import app.hud.VisibilityListener
import app.skin.LayoutBox
import i18n.Localizer
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Container able to choose own skin display object and layout it
 * To use the class - override the {@code chooseSkin} method
 */
open class SkinnedContainer(content: Control? = null) : Control() {
    private var paddingTop = 0f
    private var paddingBottom = 0f
    private var paddingLeft = 0f
    private var paddingRight = 0f
    private var pressed = false
    /**
     * Only updateSkin clears this, so several requests made before an update cost one skin choice.
     */
    private var skinUpdatePending = false
    /**
     * True while onUpdate runs, so size changes that onUpdate makes to the content do not
     * invalidate again through contentListener.
     */
    private var inUpdate = false

    private var skin: DisplayObject? = null
    private var defaultSkin: DisplayObject? = null
    private var pressedSkin: DisplayObject? = null
    private var disabledSkin: DisplayObject? = null
    private var alphaProvider: ObservableValue? = null
    private var content: Control? = null
    override val styleName: String = "RsSkinnedContainer"

    private val contentListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (inUpdate) return
            invalidate()
        }
    }

    /**
     * contentListener is declared above this block, so it is already initialised when setContent
     * subscribes it.
     */
    init {
        setContent(content)
    }

    /**
     * chooseSkin reads this only after isHighlighted() and a non-null disabledSkin, because of
     * short-circuit evaluation.
     */
    private val stageSkin: ControlManager
        get() = requireStage().touchSystem

    fun getContent(): Control? {
        return content
    }

    fun getDefaultSkin(): DisplayObject? {
        return defaultSkin
    }

    fun isSkinUpdatePending(): Boolean {
        return skinUpdatePending
    }

    fun scheduleSkinUpdate() {
        skinUpdatePending = true
        invalidate()
    }

    fun getDisabledSkin(): DisplayObject? {
        return disabledSkin
    }

    fun getPaddingLeft(): Float {
        return paddingLeft
    }

    fun getPaddingRight(): Float {
        return paddingRight
    }

    fun getPaddingTop(): Float {
        return paddingTop
    }

    /**
     * A pending update is run first, so callers get the skin chooseSkin would pick now.
     */
    fun getSkin(): DisplayObject? {
        if (skinUpdatePending) {
            updateSkin()
        }

        return skin
    }

    /**
     * The old content is unsubscribed and removed before the new one is added. The same instance
     * does nothing, and null only removes.
     */
    fun setContent(value: Control?) {
        if (content === value) return

        if (content != null) {
            content!!.sizeSignal.remove(contentListener)
            removeChild(content!!)
        }

        content = value

        if (content != null) {
            addChild(content!!)
            content!!.sizeSignal.add(contentListener)
        }

        invalidate()
    }

    fun setDefaultSkin(value: DisplayObject?) {
        if (defaultSkin === value) return
        defaultSkin = value
        skinUpdatePending = true
        invalidate()
    }

    /**
     * Unlike setDefaultSkin, this has no equality check, so the same value still schedules a skin
     * update.
     */
    fun setDisabledSkin(value: DisplayObject?) {
        disabledSkin = value
        skinUpdatePending = true
        invalidate()
    }

    /**
     * The listener moves from the old provider's changeEvent to the new one, and density is
     * applied at once. With null it only detaches.
     */
    fun setAlphaProvider(value: ObservableValue?) {
        if (alphaProvider === value) return
        if (alphaProvider != null) {
            val event = alphaProvider!!.changeEvent
            event?.remove(alphaListener)
        }
        alphaProvider = value
        if (alphaProvider != null) {
            alphaProvider!!.changeEvent.add(alphaListener)
            updateAlphaSkin()
        }
    }

    /**
     * Acts only on a HighlightWidget default skin with a non-zero alphaOverride. A provider value
     * of -1 clears dense. Otherwise dense is set when world transform entry 5 plus height exceeds
     * the value: 300 + 40 > 320 gives true.
     */
    private fun updateAlphaSkin() {
        if (alphaProvider == null) return

        val choosen = defaultSkin
        if (choosen is HighlightWidget) {
            if (choosen.alphaOverride == 0f) return
            if (alphaProvider!!.value == -1) {
                choosen.isDense = false
            } else {
                choosen.isDense = _worldTransform[5] + height > alphaProvider!!.value
            }
        }
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        invalidate()
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        invalidate()
    }

    /**
     * Start maps to the right side only when mirrored and the locale is RTL, and to the left
     * otherwise.
     */
    fun setPaddingStart(value: Float) {
        if (mirrored && Localizer.isRtl) {
            setPaddingRight(value)
        } else {
            setPaddingLeft(value)
        }
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        invalidate()
    }

    /**
     * With content and an explicit width of 200 and padding 10 + 10, the content is set to 180
     * wide, validated, placed at (10, top padding), and the container is sized 200 from its width.
     * Without content only the layoutWithoutContent hook runs, and pw/ph are the explicit sizes,
     * which may be NaN.
     */
    override fun onUpdate() {
        inUpdate = true
        val explicitW = if (!explicitWidth.isNaN()) explicitWidth else Float.NaN
        val explicitH = if (!explicitHeight.isNaN()) explicitHeight else Float.NaN

        var pw: Float
        var ph: Float
        if (content != null) {
            if (!explicitW.isNaN()){
                content!!.width = explicitW - (paddingLeft + paddingRight)
            }
            if (!explicitH.isNaN()){
                content!!.height = explicitH - (paddingTop + paddingBottom)
            }
            content!!.validateNow()
            pw = content!!.width
            ph = content!!.height

            content!!.x = paddingLeft
            content!!.y = paddingTop
            pw += paddingLeft + paddingRight
            ph += paddingTop + paddingBottom
            updateSize(pw, ph, false)
        } else {
            layoutWithoutContent()
            pw = explicitWidth
            ph = explicitHeight
        }

        // The skin is chosen after sizing, so setSize below uses the final width and height.
        if (skinUpdatePending) {
            updateSkin()
        }
        val invertedSkin = mirrored && Localizer.isRtl
        if (skin != null) {
            val skin = skin!!
            // In mirrored RTL layout the skin is shifted left by the padded content width.
            skin.x = if (invertedSkin) -pw else 0f
            DisplayUtil.setSize(skin, width, height)
            if (skin is LayoutBox) {
                skin.validate()
            }
        }

        inUpdate = false
    }

    /**
     * Invalidating the container also invalidates its content, so both re-lay out on the next
     * update.
     */
    override fun invalidate() {
        super.invalidate()
        if (this.content != null) {
            content!!.invalidate()
        }
    }

    protected open fun layoutWithoutContent() {
    }

    /**
     * Priority: defaultSkin, replaced by pressedSkin while pressed, and replaced by disabledSkin
     * when highlighted and focus is visible. Subclasses override this to pick other skins.
     */
    protected open fun chooseSkin(): DisplayObject? {
        var sk = defaultSkin

        if (pressed && pressedSkin != null) {
            sk = pressedSkin
        }

        if (isHighlighted() && disabledSkin != null && stageSkin.focusManager.isFocusVisible) {
            sk = disabledSkin;
        }

        return sk
    }

    /**
     * Swaps only when the instance differs. The new skin hears the pressed state if it is a
     * VisibilityListener, and it is inserted at index 0 to stay behind the content.
     */
    protected fun updateSkin() {
        skinUpdatePending = false
        val newSkin = chooseSkin()
        if (skin !== newSkin) {
            if (skin != null) {
                removeChild(skin!!)
            }

            skin = newSkin

            if (skin is VisibilityListener) {
                (skin as VisibilityListener).onVisibilityChanged(pressed)
            }

            if (skin != null) {
                addChildAt(skin!!, 0)
            }
        }
    }

    /**
     * The current skin is told first, and then a skin update is scheduled, which may replace that
     * skin.
     */
    open fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value

        if (skin is VisibilityListener) {
            (skin as VisibilityListener).onVisibilityChanged(pressed)
        }

        scheduleSkinUpdate()
    }

    open fun isPressed(): Boolean {
        return pressed
    }

    /**
     * chooseSkin can read the stage, so the skin is chosen again once one exists.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        scheduleSkinUpdate()
    }

    /**
     * Density depends on the world transform, so it is recomputed whenever the transform is.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateAlphaSkin()
    }

    private val alphaListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAlphaSkin()
        }
    }

    companion object
}
