/*
 * Lays out the action buttons of one landscape category as a grid of square cells inside
 * LandscapeActionsPanel, and reads scale, padding, device type and category from that panel.
 * populateActions rebuilds the buttons and wires their signals. onUpdate sizes the cells, works
 * out how many lines and cells per line fit, places each button (mirrored for right-to-left text)
 * and passes the same figures to the scroller. isActionLocked sets each button's paid flag, and a
 * click on a paid button under a free license is sent out through actionSelectedEvent.
 */
package app.landscape.ui

import device.Device
import app.hud.DeviceType
import app.hud.RsButton
import app.hud.ScrollContainer
import app.landscape2.Landscape
import i18n.Localizer
import rs.core.MpLogger
import rs.core.event.BooleanSignal
import rs.lib.mp.pixi.RsMotionEvent
import time.Clock
import yo.lib.mp.model.YoModel
import kotlin.math.ceil
import kotlin.math.floor

class LandscapeActionsGrid(private val panel: LandscapeActionsPanel): ScrollContainer() {


    private val landscape: Landscape get() = panel.landscape
    private val buttonCount get() = content.children.size
    private val uiScale get() = panel.uiScale
    private val padding get() = panel.padding
    private val screenLayoutType get() = panel.screenLayoutProvider.deviceType
    /**
     * Side of one square cell in pixels. populateActions seeds it from a button's width, and
     * onUpdate replaces it with the scaled size.
     */
    private var cellSize: Float = 0f
    private var columnCount: Int = 1
    private var rowCount: Int = 0
    private var spacing = 0f
    private var maxColumns = 2
    /**
     * Number of buttons placed on each line before wrapping; indexOfButton relies on it to map a
     * button to its scroller cell.
     */
    private var itemsPerRow: Int = 1
    /**
     * The button that last reported a highlight, reused by setHighlighted(true) while it is still
     * in the grid.
     */
    private var selectedButton: RsButton? = null

    val actionSelectedEvent = BooleanSignal()

    override fun isHighlighted(): Boolean {
        return super.isHighlighted()
    }

    /**
     * Turning the highlight on passes it to the remembered button, or to the first button when
     * that one was removed, instead of to the grid itself.
     */
    override fun setHighlighted(value: Boolean) {
        if (isHighlighted() == value) return
        if (!value) {
            super.setHighlighted(false)
        } else {
            val button = selectedButton?.takeIf { content.children.contains(it) } ?: content.children[0] as RsButton
            button.setHighlighted(true)
        }
        invalidate()
    }

    init {
        name = "actionsContainer"
        isInteractive = true
        setFocusEnabled(true)
    }

    /**
     * Scrolling snaps and runs right to left, but free scrolling is off; the highlight handler set
     * in populateActions moves the scroller with jumpToCell.
     */
    override fun doInit() {
        super.doInit()
        scroller.label = "LandscapeActions"
        scroller.isRightToLeft = true
        scroller.isSnappable = true
        scroller.isScrollEnabled = false
    }

    /**
     * An action is locked only if it is paid, the license is free, paid content is not unlocked on
     * the device and it has no unlock in the last 12 hours. A zero timestamp counts as never
     * unlocked, so an action unlocked at T and checked at T plus 1 hour stays open.
     */
    fun isActionLocked(actionId: String): Boolean {
        val landscape = this.landscape
        val info = landscape.requireInfo()
        // When several categories hold the id, the last of them wins
        val actionElement = panel.requiredLandscapeActions.categories.mapNotNull { category ->
            category.actions.find { it.id == actionId }
        }.lastOrNull()
        if (actionElement == null) return false
        val unlockedTimestampKey = actionElement.unlockedTimestampKey
        val timestamp = info.getTimestamp(unlockedTimestampKey)
        // 12 hours
        val isStillAvailable = timestamp != 0L && Clock.now() < timestamp + 43200000L
        return actionElement.isPaid && YoModel.licenseManager.isFree && !Device.isPaidContentUnlocked() && !isStillAvailable
    }

    override fun isMotionAllowed(e: RsMotionEvent): Boolean {
        return super.isMotionAllowed(e) && !scroller.isDragged
    }

    fun findActionButton(actionId: String): ActionButton? {
        return content.children.find { it.name == actionId }?.let {it as ActionButton }
    }

    fun indexOfButton(button: RsButton): Int {
        val index = content.children.indexOf(button)
        if (index == -1) return -1
        // Maps a child index to its scroller cell, since buttons fill each row with itemsPerRow
        // cells. With 5 items per row, buttons 0 and 5 both map to cell 0.
        return index % itemsPerRow
    }

    /**
     * On a phone with uiScale 1, width 300, padding 4 and 12 buttons, the figures are: cells
     * floor(52.8) = 52, cellsPerPage 5, columnCount 3 capped to 2, rowCount 6, spacing 2,
     * itemsPerRow 6.
     */
    override fun onUpdate() {
        if (width == 0f) return
        for (child in content.children) {
            val button = child as RsButton
            val label = checkNotNull(button.pendingTextSkin)
            label.scale = uiScale * if (this@LandscapeActionsGrid.screenLayoutType == DeviceType.PHONE) 0.6f else 0.8f
            val cellSize = if (this.screenLayoutType == DeviceType.PHONE) {
                floor(44f * uiScale * 1.2f)
            } else {
                floor(44f * uiScale * 1.6f)
            }
            this.cellSize = cellSize
            button.minWidth = cellSize
            button.minHeight = cellSize
            button.setPadding(8f * uiScale)
        }
        val cellsPerPage = (width / cellSize).toInt()
        // The number of lines needed at cellsPerPage buttons each, rounded up; with no buttons, -1
        // / cellsPerPage truncates to 0, so this still gives 1.
        columnCount = (buttonCount - 1) / cellsPerPage + 1
        if (columnCount > maxColumns) {
            columnCount = maxColumns
        }
        rowCount = ceil(buttonCount.toFloat() / columnCount).toInt()
        spacing = 0f
        val screenWidth = padding + rowCount * cellSize + padding
        // Spacing is added only when a line of more than one cell is wider than the grid, and it
        // spreads the leftover width over cellsPerPage gaps.
        if (screenWidth > width && rowCount != 1) {
            val totalSpacing = width - padding - cellSize / 2f
            spacing = (totalSpacing - cellSize * cellsPerPage) / cellsPerPage
        }
        // When the lines would hold more than one page each, the buttons are split evenly over
        // columnCount lines (12 over 2 gives 6); otherwise each line takes one page.
        itemsPerRow = if (buttonCount > (columnCount * cellsPerPage)) {
            (buttonCount + columnCount - 1) / columnCount
        } else {
            cellsPerPage
        }
        // In right-to-left text, x runs leftward from the padding, and each button is shifted back
        // one cell so that its right edge sits at x.
        val dx = if (Localizer.isRtl) -1f else 1f
        val startDx = padding * dx
        var x = startDx
        var column = 0
        var row = 0
        for (child in content.children) {
            val button = child as RsButton
            button.validate()
            button.x = if (Localizer.isRtl) x - cellSize else x
            button.y = cellSize * row
            x += (cellSize + spacing) * dx
            column++
            if (column == itemsPerRow) {
                row++
                x = startDx
                column = 0
            }
        }
        val scroll = scroller
        scroll.cellCount = rowCount
        scroll.cellWidth = cellSize
        scroll.separatorWidth = spacing
        scroll.cellsPerPage = cellsPerPage
        scroll.screenWidth = this.width - padding * 2
        if (scroll.scrollX < scroll.getMinScroll()) {
            scroll.scrollX = scroll.getMinScroll()
        }
        height = cellSize * columnCount
    }

    fun setMaxColumns(value: Int) {
        this.maxColumns = value
    }

    fun populateActions() {
        val actions = panel.requiredLandscapeActions
        val category = actions.categories.find { it.id == panel.categoryId }
        // An unknown category returns early and leaves the existing buttons in place.
        if (category == null) return
        val actionList = category.actions
        content.removeChildren()

        for (action in actionList) {
            // Development actions are shown only when MpLogger.rd is set, and unavailable actions
            // are never shown.
            if (action.isDevelopment && !MpLogger.rd) continue
            if (!action.isAvailable) continue
            val actionButton = panel.createActionButton(action.id)
            actionButton.name = action.id
            actionButton.paid = isActionLocked(action.id)
            // A paid button under a free license goes to actionSelectedEvent listeners instead of
            // to panel.selectAction.
            actionButton.onClick.add { button: RsButton ->
                if (actionButton.paid && YoModel.licenseManager.isFree) {
                    actionSelectedEvent.dispatch(action)
                } else {
                    panel.selectAction(action)
                }
            }
            // Highlighting a button scrolls to its cell and remembers the button for
            // setHighlighted.
            actionButton.highlightSignal.add { isSelected: Boolean ->
                if (isSelected) {
                    val index = indexOfButton(actionButton)
                    scroller.jumpToCell(index)
                    selectedButton = actionButton
                }
            }
            actionButton.validate()
            cellSize = actionButton.width
            content.addChild(actionButton)
        }
        invalidate()
    }
}
