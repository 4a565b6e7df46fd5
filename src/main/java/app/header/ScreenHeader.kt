/*
 * Lays out a header bar control holding a leading back button, a secondary button, a warning
 * button and a title view between them. onUpdate places them left to right, or mirrored when the
 * localizer is right-to-left. A leading button is placed from the side inset, trailing buttons are
 * placed inward from the far edge, and the title fills or centers in what remains. When the window
 * view mode changes, the title is swapped between the location button and a freshly built
 * edit-landscape title button, and the title-change subscription moves with it. Event listeners
 * are added when the header joins the stage and removed when it leaves or is disposed.
 */
package app.header

import app.preload.AppWindow
import app.preload.AppWindow.ViewMode
import app.screen.BaseScreen
import app.screen2.LandscapeHudView
import app.screen2.WarningButton
import i18n.Localizer
import device.Device
import app.hud.Control
import app.hud.RsButton
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.actors.ControlPlacement
import time.Clock
import yo.lib.mp.window.edit.EditLandscapeController
import kotlin.math.abs
import kotlin.math.floor

class ScreenHeader(private val hostScreen: LandscapeHudView) : Control() {
    private var title = "Header"
    private var sideInset = 0f
    private var topPadding = 0f
    @JvmField
    var fontSize: Int = 14
    private var mode = ViewMode.REGULAR
    private var titleView: Control? = null

    private var pendingModel: ControlPlacement? = null
    private var skin: DisplayObject? = null
    private var activeButton: RsButton? = null
    lateinit var transparentButton: RsButton
    lateinit var secondaryButton: RsButton
    @JvmField
    var buttonWidth: Int = 0
    private lateinit var buttons: Array<RsButton>
    private lateinit var regularView: HeaderLocationButton
    private lateinit var panListener: HeaderMenuBinder

    /**
     * layoutButtons must run before layoutView and updateTitleButton, since they read the lateinit
     * buttons. A touch scale of 2 gives a button width of 96, or 140 on large screens.
     */
    init {
        autoSize = false
        val screenScale = hostScreen.requireStage().touchSystem.scale
        buttonWidth = (screenScale * 48).toInt()
        if (Device.isLargeScreen()) buttonWidth = (screenScale * 70).toInt()
        layoutButtons(screenScale)
        layoutView()
        panListener = HeaderMenuBinder(this)
        panListener.setup()
        isInteractive = true
    }

    private fun onEditLandscapeTitleChange(value: Any?) {
        updateLayoutSize()
        scheduleTitleUpdate()
    }

    private fun onPanStateChange(value: Any?) {
        updateLayoutSize()
    }

    private fun onWindowModeChange(value: Any?) {
        updateTitleButton()
    }

    /**
     * The cast assumes the title view is the edit-landscape RsButton, which holds because this is
     * only reached through the title-change listener that is registered in edit mode. The disposed
     * check covers a header disposed before the posted block runs.
     */
    private fun scheduleTitleUpdate() {
        val text = titleView as RsButton
        threadController.post {
            if (isDisposed) return@post
            text.isVisible = getEditLandscapeController().getShowTitle()
            if (text.isVisible) {
                val t = getEditLandscapeController().glTitle
                text.getOrCreateLabel().text = t ?: "?"
                text.invalidate()
            }
            invalidate()
        }
    }

    private fun updateTitleButton() {
        // Returns early when the mode is unchanged, so a repeated call does not add the title
        // listener twice.
        if (mode == getWindowState().viewMode) {
            return
        }

        if (mode == ViewMode.EDIT_LANDSCAPE) {
            getEditLandscapeController().onTitleChange.remove(::onEditLandscapeTitleChange)
        }
        if (getWindowState().viewMode == ViewMode.EDIT_LANDSCAPE) {
            getEditLandscapeController().onTitleChange.add(::onEditLandscapeTitleChange)
        }

        mode = getWindowState().viewMode
        val title = when (getWindowState().viewMode) {
            ViewMode.REGULAR -> {
                regularView
            }
            ViewMode.EDIT_LANDSCAPE -> {
                // A new title button is built on every switch into edit mode, while the regular
                // view is reused.
                RsButton().apply {
                    name = "RsButtonTransparent"
                    isInteractive = false
                    init()
                    iconAlign = if (Device.usesUpNavigation()) 0 else 1
                    var label = this.getOrCreateLabel()
                    val t = getEditLandscapeController().glTitle
                    label.text = t ?: "?"
                }
            }

        }


        setTitleView(title)
        secondaryButton.isVisible = getWindowState().viewMode == ViewMode.REGULAR
        secondaryButton.validate()
        updateLayoutSize()
        updateActiveButton()
    }

    private fun updateLayoutSize() {
        // Inside the parentheses && binds tighter than ||, so the navigator's allowance alone is
        // enough in any mode. Only the up icon's visibility changes here.
        val show = Device.usesUpNavigation() && (
                getWindowState().viewMode == ViewMode.EDIT_LANDSCAPE && getEditLandscapeController().getShowUpButton()
                        || (hostScreen.getScreenController()).getLandscapeNavigator().isShowUpAllowed()
                )
        transparentButton.isIconVisible = show
    }

    /**
     * The back button leads unless the device puts the secondary button first outside edit mode.
     */
    private fun updateActiveButton() {
        activeButton = transparentButton
        if (Device.isSecondaryButtonLeading()) {
            activeButton = if (getWindowState().viewMode == ViewMode.EDIT_LANDSCAPE) transparentButton else secondaryButton
        }
    }

    private fun layoutView() {
        regularView = HeaderLocationButton(this)
        setTitleView(regularView)
    }

    private fun layoutButtons(screenScale: Float) {
        transparentButton = BackButton(getRootController()).apply {
            name = "RsButtonTransparent"
            init()
            isIconXFlip = Localizer.isRtl
            gap = 8 * screenScale
            isIconVisible = false
            this@ScreenHeader.addChild(this)
        }

        secondaryButton = RsButton().apply {
            name = "RsButtonTransparent"
            this@ScreenHeader.addChild(this)
        }

        val warningButton = WarningButton(hostScreen.rootView).apply {
            setTransparentBackground(true)
            isVisible = false
            this@ScreenHeader.addChild(this)
        }

        updateActiveButton()

        // Buttons in this list are placed on the trailing side. When the secondary button leads,
        // it is positioned through activeButton instead.
        buttons = mutableListOf<RsButton>().apply {
            add(warningButton)
            if (!Device.isSecondaryButtonLeading()) add(secondaryButton)
        }.toTypedArray()
    }

    fun getScreen(): LandscapeHudView {
        return hostScreen
    }


    fun getRootController(): BaseScreen {
        return hostScreen.rootView
    }

    fun getWindowState(): AppWindow {
        return getRootController().window
    }

    private fun getEditLandscapeController(): EditLandscapeController {
        return getWindowState().editLandscapeController
    }

    fun getRegularView(): HeaderLocationButton {
        return regularView
    }

    override fun onUpdate() {
        val stage = stage ?: return
        if (width == 0f) return
        val rtl = Localizer.isRtl
        val h = height - topPadding
        val screenScale = stage.touchSystem.scale

        skin?.let {
            it.x = 0f
            it.y = 0f
            DisplayUtil.setSize(it, width, height)
        }

        val direction = if (rtl) -1 else 1
        // In left-to-right layout x starts at the floored side inset, and in right-to-left it
        // starts at width minus the inset and grows leftward.
        var x = (if (rtl) width - sideInset else floor(sideInset.toDouble()).toFloat()).toInt() // round down
        activeButton?.let {
            if (it.isVisible) {
                it.validateNow()
                it.height = h
                val left = if (rtl) x - it.width.toInt() else x
                it.x = left.toFloat()
                it.y = (topPadding + (h / 2 - it.height / 2)).let { floor(it.toDouble()).toFloat() }
                x += (it.width * direction).toInt()
            }
        }

        // The list is walked from its end, so the last button sits at the far edge. For example,
        // with width 400, a 40-wide warning button and a 50-wide secondary button, the secondary
        // is at 350 and the warning at 310, leaving right at 310. In right-to-left layout they
        // land at 0 and 50, leaving right at 90. padding evaluates to zero, so buttons sit edge to
        // edge.
        var right = if (rtl) 0 else width.toInt()
        val padding = (0 * screenScale).toInt()
        val length = buttons.size
        for (i in 0 until length) {
            val button = buttons[length - 1 - i]
            if (!button.isVisible) continue
            // Round button styles keep their own height and are only centered vertically.
            if (button.styleName != "round-button" && button.styleName != "transparent-round-button") {
                button.height = h
            }
            button.validateNow()
            val left = if (rtl) right else right - button.width.toInt()
            button.x = left.toFloat()
            right = left
            if (rtl) {
                right += button.width.toInt()
            }
            right -= (padding * direction).toInt()

            button.y = (topPadding + (h / 2 - button.height / 2)).let { floor(it.toDouble()).toFloat() }
        }
        titleView?.apply {
            validateNow()
            // With up navigation the title spans the gap between the leading and trailing buttons.
            // Otherwise it takes the full width capped at width minus twice the active button's
            // width, so 400 and 60 give 280.
            if (Device.usesUpNavigation()) {
                var width = abs(right - x)
                this.x = (if (rtl) right else x).toFloat()
                this.width = width.toFloat()
            } else {
                this.x = 0f
                width = this@ScreenHeader.width
                val button = activeButton ?: throw IllegalStateException("Required value was null.")
                maxWidth = this@ScreenHeader.width - button.width * 2
            }
            height = h
            // A second validation is needed so that y is centered using the height the title ends
            // up with.
            validateNow()
            y = floor(((topPadding + h / 2 - this.height / 2).toDouble())).toFloat()
        }
    }

    /**
     * Returns the title field, which starts as "Header".
     */
    override val styleName: String get() {
        return title
    }

    fun setSkin(skin: DisplayObject) {
        this.skin?.let { removeChild(it) }
        this.skin = skin
        // Index 0 keeps the skin behind every other child.
        addChildAt(skin, 0)
        invalidate()
    }

    fun setPendingModel(model: ControlPlacement?) {
        this.pendingModel = model
    }

    fun setTopPadding(f: Float) {
        this.topPadding = f
    }

    fun setSideInset(f: Float) {
        sideInset = f
    }

    fun setTitleView(view: Control?) {
        val headerIndex = children.indexOf(skin)
        // The title is inserted just above the skin, or first when there is none, keeping it
        // beneath the buttons.
        val index = if (headerIndex != -1) headerIndex + 1 else 0
        titleView?.let { removeChild(it) }
        titleView = view
        titleView?.let { addChildAt(it, index) }
        invalidate()
    }

    override fun doDispose() {
        if (mode == ViewMode.EDIT_LANDSCAPE) {
            getEditLandscapeController().onTitleChange.remove(::onEditLandscapeTitleChange)
        }
        panListener.stop()
        super.doDispose()
    }

    override fun doSetInteractive(z: Boolean) {
        // Interactivity is passed on to the active button and every trailing button.
        super.isInteractive = z
        activeButton?.isInteractive = z
        val length = buttons.size
        for (i in 0 until length) {
            buttons[i].isInteractive = z
        }
    }

    override fun doStageAdded() {
        // Syncing the title before subscribing matches the header to the current mode. Removal
        // below works because bound references to the same function on the same receiver compare
        // equal.
        updateTitleButton()
        getWindowState().modeChangeEvent.add(::onWindowModeChange)
        hostScreen.getScreenController().getLandscapeNavigator().panStateEvent.add(::onPanStateChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        getRootController().window.modeChangeEvent.remove(::onWindowModeChange)
        hostScreen.getScreenController().getLandscapeNavigator().panStateEvent.remove(::onPanStateChange)
        super.doStageRemoved()
    }

    companion object
}
