/*
 * A skinned, focusable header button that shows a location name, an optional summary line, a
 * geo-location arrow and, on some screens, a search icon. updateLayout4 rebuilds texts, icon
 * visibility and the width budget from the client's location model. It runs on location changes,
 * highlight changes, interactivity changes and once children are added. Pointer events track a
 * pressed state, and a release over the button or a key press clears any highlight and dispatches
 * clickEvent. Listeners are attached in doStageAdded and detached in doStageRemoved. Colors come
 * from the properties named through setColorName and setAlphaName.
 */
package app.screen2

import animation.Tween
import weather2.WeatherStage
import app.screen.BaseScreen
import i18n.Localizer
import logging.Log
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.severe
import app.hud.HighlightWidget
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import tween.TweenFactory

class LocationButton(private val view: BaseScreen) : SkinnedContainer(createContainer()) {
    /**
     * Returned as styleName.
     */
    private var typeName = "LocationButton"
    /**
     * Text width budget from the last updateLayout4, used to wrap both lines.
     */
    private var maxWidth2: Float = Float.NaN
    private val locationContainer: LayoutContainer2
    /**
     * Raw press flag; the pressed look also needs the pointer to be over the button.
     */
    private var pressed = false
    /**
     * Property key read by refreshColors; it must be set before colors refresh while not
     * highlighted, or checkNotNull throws.
     */
    private var alphaName: String? = null
    private var colorName: String? = null

    /** The skin shown while the button has keyboard focus; set by the screen's skin registry. */
    var focusedSkin: DisplayObject? = null
    private val locationText: LabelText
    private val locationSubText: LabelText
    private val geoIcon: SubTextureImage
    private var searchIcon: SubTextureImage? = null
    @JvmField
    var clickEvent = EventSignal()
    /**
     * Whether highlight was requested; skinHighlighted records whether the skin's highlight
     * actually started, and the two differ while off stage.
     */
    private var highlighted4 = false
    private var skinHighlighted = false
    /**
     * NaN until the first animateY, which then jumps instead of tweening.
     */
    private var currentY = Float.NaN
    /**
     * The 250 ms Y tween is created only on the first animateY.
     */
    private val yAnimation: Lazy<Tween> = lazy {
        val tween = TweenFactory.createYTween(this)
        tween.duration = 250
        tween
    }

    private val locationListener: (Event) -> Unit = { _ -> updateLayout4() }

    private val colorUpdateListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshColors()
        }
    }

    private val motionListener: EventListener<PointerEvent> = object : EventListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!isInteractive) {
                return
            }
            // A pointer with action index above 0 cancels the press and is captured, so
            // multi-touch never completes a click.
            if (value.actionIndex > 0) {
                setPressedState(false)
                value.isCaptured = true
                return
            }
            when {
                value.isDownAction -> handlePressAction()
                value.isMoveAction -> handleCancelAction()
                value.isUpAction -> handleReleaseAction()
            }
        }
    }

    init {
        isInteractive = true
        setFocusEnabled(true)
        setMotionAllowed(true)
        val atlas = WeatherStage.instance.requireTexturePool()
        val metrics = view.stage2.touchSystem
        val scale = metrics.scale
        val root = checkNotNull(getContent()) as LayoutContainer2
        val rootLayout = root.getLayout() as HorizontalLayout
        // Gap and side padding scale with metrics, e.g. 16 and 32 at scale 2.
        rootLayout.gap = 8 * scale
        val iconSize = 16 * scale
        rootLayout.startPadding = iconSize
        rootLayout.endPadding = iconSize
        geoIcon = SubTextureImage(atlas.getTextureRegion("geo-location-arrow"))
        root.addChild(geoIcon)
        val registry = metrics.requireScreen()
        val locationLayout = VerticalLayout()
        // A negative gap pulls the summary line up toward the name, -4 at scale 2.
        locationLayout.gap = -2 * scale
        locationLayout.horizontalAlign = 4
        locationContainer = LayoutContainer2(locationLayout)
        locationContainer.name = "location"
        root.addChild(locationContainer)
        locationText = TextFieldFactory.create(registry.mediumFontStyle)
        val textFormat = locationText
        // Placeholder text until updateLayout4 reads the model.
        textFormat.text = "?"
        locationContainer.addChild(textFormat)
        locationSubText = TextFieldFactory.create(registry.smallFontStyle)
        val subTextFormat = locationSubText
        subTextFormat.text = "?"
        val subTextLabel = subTextFormat
        // The summary line stays hidden until updateLayout4 finds a summary.
        subTextLabel.isVisible = false
        locationContainer.addChild(subTextLabel)
        invalidate()
        // The search icon is added only when windowLevel is not 2 and displayMode is 0; otherwise
        // searchIcon stays null and each later use checks for null.
        if (view.windowLevel != 2) {
            if (view.screen.displayMode == 0) {
                val searchIconImage = SubTextureImage(atlas.getTextureRegion("search"))
                searchIcon = searchIconImage
                root.addChild(searchIconImage)
            }
        }
    }

    fun highlight() {
        highlighted4 = true
        // Outside a stage only the flag is kept. The skin highlight starts once the button is
        // added to a stage.
        if (stage == null) {
            return
        }
        val skin = getDefaultSkin()
        val widget = (skin as HighlightWidget)
        widget.startHighlight()
        skinHighlighted = true
        updateLayout4()
    }

    fun unhighlight() {
        // Logs a severe error when not highlighted. The skin highlight is stopped only if it
        // really started, and layout is refreshed only on a stage.
        if (!highlighted4) {
            severe("Not in highlight state")
            return
        }
        highlighted4 = false
        val skin = getDefaultSkin()
        val widget = (skin as HighlightWidget)
        if (skinHighlighted) {
            widget.stopHighlight()
            skinHighlighted = false
        }
        if (stage == null) {
            return
        }
        updateLayout4()
    }

    fun getLocationText(): LabelText = locationText

    private fun getYAnimation(): Tween = yAnimation.value

    private fun handlePressAction() {
        setPressedState(true)
    }

    private fun handleReleaseAction() {
        setPressedState(false)
        // A release off the button only drops the press; over it, the highlight is cleared and a
        // click dispatched.
        if (!isHit) {
            return
        }
        clearHighlight()
    }

    private fun handleCancelAction() {
        val hit2 = isHit
        // Moving off the button removes the pressed look but keeps the flag, so moving back on
        // restores it.
        setPressed(pressed && hit2)
    }

    private fun setPressedState(pressed: Boolean) {
        // Repeated calls with the same value are ignored, so the pressed look is not recomputed.
        if (this.pressed == pressed) {
            return
        }
        this.pressed = pressed
        val hit = isHit
        setPressed(pressed && hit)
    }

    fun setAlphaName(alphaName: String?) {
        // Only stores the key; colors use it on the next refreshColors.
        if (this.alphaName == alphaName) {
            return
        }
        this.alphaName = alphaName
    }

    fun setColorName(colorName: String?) {
        if (this.colorName == colorName) {
            return
        }
        this.colorName = colorName
    }

    fun animateY(y: Float) {
        val y2 = y
        if (currentY == y2) {
            return
        }
        // The first position is applied at once, later ones are animated
        if (currentY.isNaN()) {
            this.y = y2
        }
        currentY = y2
        getYAnimation().target = y2
        if (getYAnimation().isRunning) {
            getYAnimation().cancel()
        }
        getYAnimation().start()
    }

    /**
     * Unhighlights if needed, then always dispatches clickEvent; shared by pointer release and key
     * press.
     */
    private fun clearHighlight() {
        val highlight2 = highlighted4
        if (highlight2) {
            unhighlight()
        }
        clickEvent.dispatch()
    }

    override val styleName: String get() = typeName

    override fun isHighlighted(): Boolean = super.isHighlighted()

    protected override fun onKeyPress(event: RsKeyEvent) {
        clearHighlight()
        // Consumed so the key press is not handled again elsewhere.
        event.consumed = true
    }

    protected override fun onOtherKey(event: RsKeyEvent) {
    }

    protected override fun doAfterChildrenAdded() {
        // Layout reads stage metrics, so being off stage here is an error.
        if (stage == null) throw IllegalStateException("stage is null")
        updateLayout4()
    }

    protected override fun doSetInteractive(interactive: Boolean) {
        if (stage == null) {
            return
        }
        updateLayout4()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        val touchSystem = checkNotNull(stage).touchSystem
        touchSystem.changed.add(colorUpdateListener)
        onMotion.add(motionListener)
        val model = view.clientController.locationModel
        model.changeSignal.add(locationListener)
        // Starts a skin highlight that highlight() deferred because the button had no stage then.
        if (highlighted4 && !skinHighlighted) {
            (getDefaultSkin() as HighlightWidget).startHighlight()
            skinHighlighted = true
        }
    }

    protected override fun doStageRemoved() {
        super.doStageRemoved()
        // Removes the listeners attached in doStageAdded.
        val touchSystem = checkNotNull(stage).touchSystem
        touchSystem.changed.remove(colorUpdateListener)
        onMotion.remove(motionListener)
        val model = view.clientController.locationModel
        model.changeSignal.remove(locationListener)
    }

    override fun onEnabledChanged(enabled: Boolean) {
        super.onEnabledChanged(enabled)
        refreshColors()
    }

    private fun refreshColors() {
        val stage = checkNotNull(stage)
        val manager = stage.touchSystem
        // Highlighted gives white at full alpha; otherwise color and alpha come from the named
        // properties. A disabled button halves alpha, e.g. 0.8 becomes 0.4.
        val color: Int = if (isHighlighted()) {
            0xFFFFFF
        } else {
            val colorKey = checkNotNull(colorName)
            manager.getIntProperty(colorKey)
        }
        var alpha = if (isHighlighted()) {
            1f
        } else {
            val alphaKey = checkNotNull(alphaName)
            manager.getFloatProperty(alphaKey)
        }
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        locationText.multColor = color
        locationText.alpha = alpha
        locationSubText.multColor = color
        locationSubText.alpha = alpha
        geoIcon.color = color
        geoIcon.alpha = alpha
        searchIcon?.let {
            it.color = color
            it.alpha = alpha
        }
    }

    /**
     * Budget starts at 400 * scale. At scale 1, a 24-wide search icon with padding 12 leaves 400 -
     * 48 = 352, and a 16-wide geo icon with gap 8 leaves 328.
     */
    private fun updateLayout4() {
        val model = view.clientController.locationModel
        val displayLocation = model.info()
        val scale = requireStage().touchSystem.scale
        val gap = 8 * scale
        var maxWidth = 400 * scale
        val padding = 12 * scale
        val searchIcon2 = searchIcon
        if (searchIcon2 != null) {
            maxWidth -= searchIcon2.width + (2 * padding)
        }
        val geoLocationIcon = geoIcon
        // Geo icon visibility is updated here before the width budget is computed.
        geoLocationIcon.isVisible = model.isGeoLocation()
        if (geoLocationIcon.isVisible) {
            maxWidth = maxWidth - geoLocationIcon.width - gap
        }
        maxWidth2 = maxWidth
        // A budget under 10 is logged as an error but layout continues with it.
        if (maxWidth < 10f) {
            val iconWidth = width
            val searchIconWidth = searchIcon?.width
            val geoLocationWidth = geoIcon.width
            val errorMessage =
                "HeaderLocationButton.maxWidth is small, maxWidth=${maxWidth}, getIconWidth()=$iconWidth, gap=$gap, searchIcon=$searchIconWidth, geoLocationIcon=$geoLocationWidth"
            Log.error(IllegalStateException(errorMessage))
        }
        locationText.maxLines = 2
        var name = displayLocation?.name ?: "?"
        // An undefined location on an interactive button shows a prompt in place of the name.
        if (model.isUndefined() && isInteractive) {
            name = Localizer.translate("Tap to search for a location")
        }
        if (locationText.text != name) {
            locationText.text = name
        }
        val place = model.info()
        val subText = place?.summary
        // The summary is shown only when it exists and the location is defined.
        val subVisible = subText != null && !model.isUndefined()
        if (locationSubText.isVisible != subVisible) {
            locationSubText.isVisible = subVisible
        }
        DisplayUtil.wrapTextToWidth(locationText, name, maxWidth2)
        if (locationSubText.isVisible) {
            DisplayUtil.wrapTextToWidth(locationSubText, subText, maxWidth2)
        }
        // Validates the text column, then the content row, then the button, so sizes pass upward.
        locationContainer.invalidate()
        locationContainer.validate()
        geoIcon.isVisible = model.isGeoLocation()
        searchIcon?.isVisible = isInteractive
        refreshColors()
        checkNotNull(getContent()).invalidate()
        checkNotNull(getContent()).validate()
        invalidate()
        validate()
    }

    companion object {
        private fun createContainer(): LayoutContainer2 {
            val layout = HorizontalLayout()
            layout.horizontalAlign = 2
            val container = LayoutContainer2(layout)
            container.name = "container"
            return container
        }
    }

    /** Aligns the banner's row to y. */
    fun setBaseline(y: Float) {
        this.y = y
    }
}
