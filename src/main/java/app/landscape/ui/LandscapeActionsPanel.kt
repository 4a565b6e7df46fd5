/*
 * Hosts the landscape actions UI as a category bar stacked over a LandscapeActionsGrid, both fed
 * from the actions in the current landscape's manifest. While on stage, it listens for landscape
 * switches and for state changes of the active landscape, and rebuilds the grid on either.
 * Selecting an action, directly or through markActionUnlocked, shows its shot on the landscape and
 * logs it. The grid reads its scale, padding, device type and category back from this panel.
 */
package app.landscape.ui

import analytics.Analytics
import app.hud.DeviceTypeProvider
import app.landscape2.Landscape
import app.landscape2.LandscapeSwitchEvent
import app.landscape2.LandscapeView2
import rs.lib.mp.ui.layout.VerticalLayout
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer
import yo.lib.mp.model.landscape.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapeAction

class LandscapeActionsPanel(private val landscapeNest: LandscapeView2, val screenLayoutProvider: DeviceTypeProvider): SkinnedContainer() {

    companion object

    private val actionEvent = BooleanSignal()
    val landscape: Landscape get() = landscapeNest.landscape
    private val verticalContainer: LayoutContainer2
    private val categoryBar: ActionCategoryBar by lazy { ActionCategoryBar(this) }
    val actionsContainer: LandscapeActionsGrid by lazy { LandscapeActionsGrid(this) }
    val landscapeActions: LandscapeActions?
        get() {
            return landscape.info?.manifest?.actions
        }
    /**
     * Changing the category refreshes the bar and the grid only while the panel is on stage; when
     * it is off stage, doStageAdded builds from the new value later.
     */
    var categoryId = "main"
        set(value) {
            if (field == value) return
            field = value
            if (stage != null) {
                categoryBar.selectActiveButton()
                actionsContainer.populateActions()
            }
        }

    init {
        val layout = VerticalLayout()
        layout.gap = 7f
        verticalContainer = LayoutContainer2(layout)
        verticalContainer.name = "verticalContainer"
        name = "landscapeActionsContainer"
    }

    private fun onAvailableActionsChange(e: Any?) {
        actionsContainer.populateActions()
    }

    override val styleName: String get() = "LandscapeActionsPanel"

    override fun doInit() {
        isInteractive = true
        hittable = false
        setFocusEnabled(true)
        verticalContainer.addChild(categoryBar)
        verticalContainer.addChild(actionsContainer)
        setContent(verticalContainer)
    }

    /**
     * The button's image is looked up by action id in the landscape's root display; the grid later
     * scales it and requires it to be non-null.
     */
    fun createActionButton(imageName: String): ActionButton {
        val button = ActionButton()
        button.hittable = true
        val textureAtlas = landscape.requireRootDisplay()

        button.setTypeName("transparent-round-button")
        button.pendingTextSkin = textureAtlas.getRequiredImage(imageName)
        button.init()
        button.name = imageName
        return button
    }

    /**
     * Each subscription made here is undone in doStageRemoved, so the adds and removes must stay
     * paired.
     */
    override fun doStageAdded() {
        super.doStageAdded()

        categoryBar.rebuildButtons()
        actionsContainer.populateActions()
        landscapeNest.onChange.add(::onLandscapeSwitch)
        landscape.stateChangeSignal.add(::onAvailableActionsChange)
    }

    override fun doStageRemoved() {
        landscapeNest.onChange.remove(::onLandscapeSwitch)
        landscape.stateChangeSignal.remove(::onAvailableActionsChange)
    }

    /**
     * Moves the state listener from the old landscape to the new one, then restores the category
     * saved in the new landscape's info, falling back to the manifest default. populateActions
     * runs again even when the category is unchanged, because the setter repopulates only on a
     * change.
     */
    private fun onLandscapeSwitch(event: Event) {
        event as LandscapeSwitchEvent
        event.oldLandscape?.stateChangeSignal?.remove(::onAvailableActionsChange)
        event.newLandscape?.stateChangeSignal?.add(::onAvailableActionsChange)
        val actions = landscapeActions ?: return
        if (!isVisible) return
        categoryId = landscape.requireInfo().getString("categoryId", actions.defaultCategoryId)
        categoryBar.rebuildButtons()
        actionsContainer.populateActions()
    }

    /** The category bar and the grid span the panel's content width, which their layouts need. */
    override fun onUpdate() {
        if (!explicitWidth.isNaN()) {
            categoryBar.width = explicitWidth - getPaddingLeft() - getPaddingRight()
            actionsContainer.width = categoryBar.width
        }
        super.onUpdate()
    }

    /**
     * Reads the stage's touch scale, so it needs the panel on stage.
     */
    val uiScale: Float get() = requireStage().touchSystem.scale
    /**
     * Padding grows with the scale; for example, it is 8 px at uiScale 2.
     */
    val padding: Float get() = 4f * uiScale

    override fun doDispose() {
    }

    override fun isHighlighted(): Boolean {
        return super.isHighlighted()
    }

    override fun setHighlighted(value: Boolean) {
        if (isHighlighted() == value) return
        if (!value) {
            super.setHighlighted(false)
            actionsContainer.setHighlighted(false)
        } else {
            super.setHighlighted(true)
            actionsContainer.setHighlighted(true)
        }
        invalidate()
    }

    /**
     * Throws IllegalStateException when the landscape has no info or its manifest declares no
     * actions.
     */
    val requiredLandscapeActions: LandscapeActions
        get() = checkNotNull(landscapeActions)

    /**
     * The shot id joins the category and the action with a slash, such as main/rain, and the same
     * id goes to analytics.
     */
    fun selectAction(action: LandscapeAction) {
        val id = "${categoryId}/${action.id}"
        actionEvent.dispatch(Pair(categoryId, action))
        landscape.showShot(id)
        Analytics.logEvent("land_action", hashMapOf("id" to id))
    }

    /** Keeps the grid clear of the system bar over the window: the top inset (px) pads the top. */
    fun setSafeInsets(topInset: Int) {
        setPaddingTop(topInset.toFloat())
    }

    fun setMaxColumns(value: Int) {
        actionsContainer.setMaxColumns(value)
    }

    /**
     * Writes a GMT timestamp under the action's unlock key and applies it. isActionLocked then
     * treats the action as open for 12 hours, so the button's paid flag is recomputed before the
     * action is selected.
     */
    fun markActionUnlocked(action: LandscapeAction) {
        val info = landscape.requireInfo()
        info.setGmtTimestamp(action.unlockedTimestampKey)
        info.apply()
        val button = actionsContainer.findActionButton(action.id)
        button?.paid = actionsContainer.isActionLocked(action.id)
        selectAction(action)
    }
}
