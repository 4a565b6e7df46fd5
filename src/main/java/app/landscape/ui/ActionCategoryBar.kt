/*
 * Shows a row of ActionButtons, one for each landscape action category of the owning panel, above
 * a translucent highlight strip, inside a scroller. rebuildButtons recreates the buttons and wires
 * their click and highlight signals. A click moves the selection and writes the category id back
 * to the panel, and a focus event jumps the scroller to that button's cell. onUpdate sizes the
 * buttons from the panel's uiScale and device type, then passes the measured sizes to the
 * scroller, which runs right to left, snaps, and has scrolling turned off.
 */
package app.landscape.ui

import app.hud.DeviceType
import app.hud.HighlightWidget
import app.hud.RsButton
import app.hud.ScrollContainer
import rs.lib.mp.ui.layout.ColumnLayout
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer
import yo.lib.mp.model.landscape.ui.LandscapeActionCategory
import kotlin.math.floor

class ActionCategoryBar(private val panel: LandscapeActionsPanel) : ScrollContainer() {
    /**
     * The strip is two units tall and skinned by a half-alpha HighlightWidget. It is built on
     * first access, which happens when the init block adds bar to the container.
     */
    private val barLazy: Lazy<SkinnedContainer> = lazy {
        SkinnedContainer().apply {
            init()
            this.height = 2 * unitSize
            val skin = HighlightWidget().apply {
                alphaOverride = 0.5f
                colorSchemeId = "color"
            }
            setDefaultSkin(skin)
        }
    }
    private val bar: SkinnedContainer
        get() = barLazy.value

    private val buttonContainer = LayoutContainer2(HorizontalLayout())
    /**
     * Holds the width of the last button measured in rebuildButtons, and every scroller cell uses
     * this single width.
     */
    private var buttonWidth = 0f
    /**
     * Holds the last button whose highlight signal reported true, and setHighlighted falls back to
     * it when nothing is selected.
     */
    private var focusedButton: ActionButton? = null
    private var selectedButton: ActionButton? = null

    /**
     * Button count
     */
    private val buttonCount: Int
        get() = buttonContainer.children.size

    private val unitSize: Float
        get() = panel.uiScale

    private val edgeMargin: Float
        get() = panel.padding

    fun getLayoutType(): DeviceType {
        return panel.screenLayoutProvider.getDeviceType()
    }

    /**
     * Clears the previous selection before marking the new button, so only one button stays
     * selected; the RsButton argument is not used.
     */
    private fun onCategoryClicked(button: ActionButton, category: LandscapeActionCategory, it: RsButton) {
        selectedButton?.isSelected = false
        button.isSelected = true
        selectedButton = button
        panel.categoryId = category.id
    }

    private fun onCategoryFocused(button: ActionButton, value: Boolean) {
        if (value) {
            // The child index matches the scroller cell index because buttons are added in
            // category order.
            val index = buttonContainer.children.indexOf(button as DisplayObject)
            scroller.jumpToCell(index)
            focusedButton = button
        }
    }

    fun rebuildButtons() {
        val categories = panel.requiredLandscapeActions.categories
        // Old buttons are removed first, and with no categories the method returns before
        // selecting a button or invalidating.
        buttonContainer.removeChildren()
        if (categories.isEmpty()) {
            return
        }
        for (category in categories) {
            val actionButton = panel.createActionButton(category.iconName)
            actionButton.onClick.add { v: Any? -> onCategoryClicked(actionButton, category, v as RsButton) }
            actionButton.highlightSignal.add { v: Any? -> onCategoryFocused(actionButton, v as Boolean) }
            actionButton.name = "button-${category.id}"
            // The button is validated before its width is read, so buttonWidth holds the measured
            // size.
            actionButton.validate()
            buttonWidth = actionButton.width
            buttonContainer.addChild(actionButton)
        }
        selectActiveButton()
        invalidate()
    }

    fun selectActiveButton() {
        val categories: Array<LandscapeActionCategory> = panel.requiredLandscapeActions.categories
        // select active button
        var i = categories.indexOfFirst { it.id == panel.categoryId }
        // Falls back to the first button when panel.categoryId matches no category.
        if (i == -1) {
            i = 0
        }
        // Returns when there are no buttons, which guards the get below; index i assumes the
        // buttons were built from this same categories array.
        if (buttonContainer.children.isEmpty()) return
        selectedButton?.isSelected = false
        val activeButton = buttonContainer.children.get(i) as ActionButton
        activeButton.isSelected = true
        selectedButton = activeButton
    }

    override fun onUpdate() {
        if (stage == null) {
            return
        }
        if (this.width == 0f) {
            return
        }
        for (element in buttonContainer.children) {
            val button = element as ActionButton
            // The text scale is unitSize times 0.5 on phones in either orientation, and unitSize
            // times 0.8 on other devices.
            checkNotNull(button.pendingTextSkin).scale = unitSize * if (getLayoutType() == DeviceType.PHONE) if (requireStage().width > requireStage().height) 0.5f else 0.5f else 0.8f
            button.gap = 4 * unitSize
            // Sizes are floored: with unitSize 2, a landscape phone gives floor(105.6) = 105, a
            // portrait phone gives 88, and other devices give floor(158.4) = 158.
            val size = if (getLayoutType() == DeviceType.PHONE) {
                val isLandscape = requireStage().width > requireStage().height
                if (isLandscape) {
                    (unitSize * 44f * 1.2f).let { floor(it.toDouble()) }
                } else {
                    // Only portrait phones get 16-unit side padding; the other branches leave the
                    // padding as it was.
                    button.paddingLeft = 16 * unitSize
                    button.paddingRight = button.paddingLeft
                    (44f * unitSize).let { floor(it.toDouble()) }
                }
            } else {
                (unitSize * 44f * 1.8f).let { floor(it.toDouble()) }
            }.toFloat()
            button.minWidth = size
            button.minHeight = size
        }
        content.width = this.width
        // The inner containers are validated before content, so content.height is measured from
        // buttons that already have their sizes.
        buttonContainer.validate()
        bar.validate()
        content.validate()
        this.height = content.height
        scroller.cellCount = buttonCount
        scroller.cellWidth = buttonWidth
        scroller.separatorWidth = 0f
        // cellsPerPage equals buttonCount, so all cells form a single page.
        scroller.cellsPerPage = buttonCount
        // The visible width excludes the panel padding on both sides; for example, width 400 with
        // padding 16 gives 368.
        scroller.screenWidth = width - edgeMargin * 2
        // Clamps the scroll position after the cell sizes change, so it never stays below the
        // minimum.
        if (scroller.scrollX < scroller.getMinScroll()) {
            scroller.scrollX = scroller.getMinScroll()
        }
    }

    override fun doInit() {
        super.doInit()
        scroller.label = "LandscapeActionsCategory"
        scroller.isRightToLeft = true
        scroller.isSnappable = true
        // Scrolling is turned off here, and this class moves the scroller only through jumpToCell
        // and the clamp in onUpdate.
        scroller.isScrollEnabled = false
    }

    override fun isHighlighted(): Boolean = super.isHighlighted()

    override fun setHighlighted(value: Boolean) {
            if (isHighlighted() == value) return
            // Turning highlight off clears it through super, while turning it on highlights the
            // selected button, then the last focused one, then the first, without calling super.
            if (!value) {
                super.setHighlighted(false)
            } else {
                val button = selectedButton ?: focusedButton ?: (buttonContainer.children.get(0) as RsButton)
                button.setHighlighted(true)
            }
            invalidate()
        }

    init {
        this.isInteractive = true
        hittable = true
        val layout = ColumnLayout().apply {
            this.columns = 7
        }
        val barContainer = LayoutContainer2(layout).apply {
            this.name = "category-container"
            this.addChild(buttonContainer)
            this.addChild(bar)
        }
        // The scroller's content is this container, which holds the button row followed by the
        // bar.
        content = barContainer
    }
}
