package app.screen2

import app.hud.Control
import rs.core.event.EventSignal
import ui.Hud
import yo.lib.mp.model.options.UiOptions

/**
 * The HUD's panel: holds the screen's indicators and is opened or closed by a vertical swipe.
 * [onToggled] fires when a swipe flips the open state, [onOpened] when the panel settles in a
 * state.
 */
class HudPanel(val screen: LandscapeHudView) : Control() {
    val onOpened = EventSignal()
    val onToggled = EventSignal()
    val swipeController = HudSwipeController(this)

    /** Starts as the user left it: the HUD option. */
    var isOpen = UiOptions.hud.isVisible
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** Height of the panel's top part, the distance a swipe has to cover. */
    var topContentHeight = 0f
        private set

    private var contentVisible = true
    private var forceHidden = false

    fun isSwiping(): Boolean = swipeController.isDragged

    fun setTopContentHeight(value: Float) {
        topContentHeight = value
    }

    /** Shows or hides the panel's children, the panel itself stays. */
    fun setContentVisible(visible: Boolean) {
        if (contentVisible == visible) return
        contentVisible = visible
        children.forEach { it.isVisible = visible && !forceHidden }
    }

    /** Hides the children whatever setContentVisible asked for. */
    fun setForceHidden(hidden: Boolean) {
        if (forceHidden == hidden) return
        forceHidden = hidden
        children.forEach { it.isVisible = contentVisible && !hidden }
    }

    /** Opens a closed panel, as a swipe would. */
    fun show() {
        if (!isOpen) toggle()
    }

    /** Called by the swipe controller when a swipe ends past the threshold; the choice is kept in the HUD option. */
    fun toggle() {
        isOpen = !isOpen
        UiOptions.hud.isVisible = isOpen
        onToggled.dispatch(isOpen)
        onOpened.dispatch(isOpen)
    }

    /** The height of the window's GL surface, px; the panel is laid out again when it changes. */
    private var surfaceHeight = 0

    private val locationBar = LocationBar()

    fun setSurfaceHeight(height: Int) {
        if (surfaceHeight == height) return
        surfaceHeight = height
        invalidate()
    }

    /** The bar telling which location the window is selecting. */
    fun locationBar(): LocationBar = locationBar

    /** The listener hears the panel's open state each time it settles. */
    fun addListener(listener: Hud.Listener) {
        onOpened.add { listener.onChange(isOpen) }
    }

    /** The panel shows its debug aids (such as the frame monitor) while true. */
    var debugModeOn = false
        private set

    fun setDebugMode(value: Boolean) {
        if (debugModeOn == value) return
        debugModeOn = value
        invalidate()
    }

    private var managed = false

    /** A managed panel is sized and placed by its screen's layout (the TV screen sets it). */
    fun setManaged(value: Boolean) {
        if (managed == value) return
        managed = value
        invalidate()
    }

    /** The HUD's display state, read by the time indicator and the info flow. */
    val model = HudModel()
}
