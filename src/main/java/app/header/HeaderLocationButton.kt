/*
 * Shows the current location in the screen header as a tappable button: a title, an optional
 * summary line, a geo-location arrow, and, at window level 1, a search icon. Construction
 * subscribes to touch-system theme changes, location-manager changes and location-model changes,
 * and doDispose removes the same three listeners. The text labels are created only on the first
 * stage attach, so applyTextColors and layout need doStageAdded to have run first. refreshContent
 * turns the location model into title and summary strings, the setters invalidate, and
 * layoutWithoutContent then sizes and places the icons and labels for LTR, RTL and tablet
 * centring.
 */
package app.header

import scene.actors.LabelText
import scene.actors.TextFieldFactory
import app.hud.HighlightWidget
import i18n.Localizer
import app.location.LocationInfo
import device.Device
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.SkinnedContainer
import app.screen.BaseScreen
import analytics.Analytics
import logging.Log
import rs.core.thread.MainThreadController
import yo.lib.mp.model.YoModel

class HeaderLocationButton(private val header: ScreenHeader) : SkinnedContainer(null) {
    companion object

    private var tag = "HeaderLocationButton"
    private val geoIcon: SubTextureImage
    private var searchIcon: SubTextureImage? = null
    private var pressed = false
    private var highlighted = false
    private var titleText: String? = null
    /**
     * When non-null, layout shows this text as the title and hides the summary; a non-null
     * setTitleText clears it, and construction starts it at "?".
     */
    private var titleOverride: String? = null
    private lateinit var titleTxt: LabelText
    private lateinit var summaryTxt: LabelText
    private var summaryText: String? = null
    private var labelMaxWidth = Float.NaN
    /**
     * Makes sure the labels are built only once, even if the button is added to a stage again.
     */
    private var needsSetup = true
    /**
     * Copy of the remote-config flag, written only on the header thread by refreshRegionFlag.
     */
    private var showRegion = false

    private val themeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyIconColors()
        }
    }

    private val headerThread = header.threadController

    private val locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            refreshRegionFlag()
        }
    }

    /**
     * Any location-model change rebuilds the title and summary.
     */
    private val updateListener: (Event) -> Unit = { _ -> refreshContent() }
    val model: BaseScreen
        get() {
            return header.getScreen().rootView
        }

    init {
        val surface = model.stage2
        val controls = surface.touchSystem
        val scale = controls.scale
        val atlas = surface.requireTexturePool()
        name = "location-button"
        isInteractive = true
        setMotionAllowed(true)
        buttonMode = true
        setPaddingStart(8 * scale)
        val icon = SubTextureImage(atlas.getTextureRegion("geo-location-arrow"))
        addChild(icon)
        this.geoIcon = icon
        setTitleOverride("?")
        // The search icon exists only at window level 1, so every later use checks it for null.
        if (model.windowLevel == 1) {
            var searchIcon = SubTextureImage(atlas.getRequiredTextureRegion("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }
        controls.changed.add(this.themeListener)
        MainThreadController.instance.perform {
            YoModel.locationManager.onChange.add(this.locationListener)
        }

        val locationModel = model.clientController.locationModel
        locationModel.changeSignal.add(updateListener)

        // Runs later, so it checks isDisposed in case the button was disposed in the meantime.
        MainThreadController.instance.perform {
            if (this.isDisposed) return@perform
            this.refreshRegionFlag()
        }
    }

    override val styleName: String get() {
        return tag
    }

    override fun doDispose() {
        model.stage2.touchSystem.changed.remove(this.themeListener)
        MainThreadController.instance.perform {
            YoModel.locationManager.onChange.remove(this.locationListener)
        }
        val locationModel = model.clientController.locationModel
        locationModel.changeSignal.remove(updateListener)
        super.doDispose()
    }

    /**
     * A second pointer (actionIndex above 0) cancels the press and captures the event. Down, move
     * and up then map to press, hit tracking and tap.
     */
    override fun doMotion(e: rs.lib.mp.pixi.PointerEvent) {
        if (!this.isInteractive) return
        if (e.actionIndex > 0) {
            this.setPressed2(false)
            e.isCaptured = true
            return
        }
        if (e.isDownAction) {
            this.onTapDown()
            return
        }
        if (e.isMoveAction) {
            this.refreshHitState()
            return
        }
        if (e.isUpAction) {
            this.onTapUp(e)
            return
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        // Checked after super.doStageAdded, so re-attaching still runs the base logic but does not
        // add duplicate labels.
        if (!needsSetup) return
        needsSetup = false

        val screen = stage.touchSystem.requireScreen()
        this.titleTxt = TextFieldFactory.create(screen.mediumFontStyle)
        if (Device.isTablet()) {
            titleTxt.align = 1
        }
        addChild(this.titleTxt)
        this.summaryTxt = TextFieldFactory.create(screen.smallFontStyle)
        if (Device.isTablet()) {
            summaryTxt.align = 1
        }
        addChild(this.summaryTxt)
        // The summary stays hidden until layout finds summaryText set.
        summaryTxt.isVisible = false
    }

    /**
     * Starts the highlight skin; exitInitialSearch ends it, either on tap or when refreshContent
     * finds the model out of search mode.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search", null)
        highlighted = true
        (getDefaultSkin() as HighlightWidget).startHighlight()
        refreshContent()
    }

    /**
     * A real title wins over the override, so a non-null text clears titleOverride.
     */
    fun setTitleText(text: String?) {
        if (titleText == text) return
        titleText = text
        if (text != null) {
            titleOverride = null
        }
        invalidate()
    }

    /**
     * A non-null override also drops the summary, because the override layout has no summary line.
     */
    fun setTitleOverride(text: String?) {
        if (titleOverride == text) return
        titleOverride = text
        if (text != null) {
            this.summaryText = null
        }
        invalidate()
    }

    /**
     * The analytics event is logged before the state check, so it is sent even when not
     * highlighted.
     */
    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search", null)
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        highlighted = false
        (getDefaultSkin() as HighlightWidget).stopHighlight()
        refreshContent()
    }

    private fun handleSearchTap() {
        if (highlighted) {
            exitInitialSearch()
        }
        MainThreadController.instance.perform {
            if (this.isDisposed) return@perform
            this.model.settings.openSearch()
        }
    }

    /**
     * Reads the remote flag on the calling thread and applies it on the header thread, checking
     * disposal on both sides.
     */
    private fun refreshRegionFlag() {
        if (this.isDisposed) return
        val show = YoModel.remoteConfig.getBoolean("show_region_in_header")
        headerThread.post {
            if (this.isDisposed) return@post
            this.showRegion = show
            this.refreshContent()
        }
    }

    private fun onTapDown() {
        setPressed2(true)
    }

    private fun onTapUp(e: rs.lib.mp.pixi.PointerEvent) {
        this.setPressed2(false)
        // The release opens search only when it is still over the button and the action is not 3.
        if (!isHit || e.action == 3) return

        this.handleSearchTap()
    }

    private fun refreshHitState() {
        this.setPressed(this.pressed && isHit)
    }

    /**
     * pressed records the raw pointer state. The visual pressed state also needs isHit, so
     * refreshHitState un-presses when the pointer leaves and presses again when it returns.
     */
    private fun setPressed2(value: Boolean) {
        if (this.pressed == value) return
        this.pressed = value
        this.setPressed(value && isHit)
    }

    private fun setSummaryText(text: String?) {
        if (summaryText == text) return
        summaryText = text
        invalidate()
    }

    private fun isSpecialRegion(c: LocationInfo): Boolean {
        val providerId = c.provider.getProviderId() ?: return false;
        // indexOf == 0 is a prefix test, so any provider id starting with "ADM" counts. A null id
        // is never special.
        return providerId == "PPLX" || providerId.indexOf("ADM") == 0
    }

    private fun refreshContent() {
        val model = model.clientController.locationModel
        val c = model.info()
            ?: throw IllegalStateException("Required value was null.")
        // This local shadows the field and means "drop the summary". Example: geolocation with the
        // flag on and a non-fallback provider gives true && (false || false) = false, so the
        // summary is kept. With the flag off, any geolocation drops it.
        var showRegion = model.isGeoLocation() && (!this.showRegion || c.provider.isFallback() && isSpecialRegion(c))
        var title = c.name
        var summary = c.summary
        if (showRegion) {
            summary = null;
        }
        // Search mode replaces the title with a prompt and drops the summary. Outside search mode,
        // any pending highlight is ended.
        if (model.isSearchMode) {
            title = Localizer.translate("Tap to search for a location")
            summary = null
        } else {
            if (highlighted) {
                exitInitialSearch()
            }
        }
        // The arrow is visible only for geolocation, and layout reserves space for it only when
        // visible.
        geoIcon.isVisible = model.isGeoLocation()
        setTitleText(title)
        setSummaryText(summary)

        applyIconColors()

        invalidate()
        // The header is invalidated too, so it lays out again with the new content.
        header.invalidate()
    }

    private fun applyIconColors() {
        // Returns early when not on a stage. Once on a stage, applyTextColors relies on the labels
        // created in doStageAdded.
        val stage = stage ?: return
        val controls = stage.touchSystem
        applyTextColors()
        val color = controls.getIntProperty("color")
        val alpha = controls.getFloatProperty("alpha")
        geoIcon.color = color
        // The geo arrow is drawn at 70% of the theme alpha; the search icon uses the full alpha.
        geoIcon.alpha = 0.70f * alpha
        if (searchIcon != null) {
            searchIcon!!.color = color
            searchIcon!!.alpha = alpha
        }
    }

    private fun applyTextColors() {
        val controls = requireStage().touchSystem
        val color = controls.getIntProperty("color")
        val alpha = controls.getFloatProperty("alpha")
        titleTxt.multColor = color
        titleTxt.alpha = alpha
        summaryTxt.multColor = color
        summaryTxt.alpha = alpha
    }

    override fun layoutWithoutContent() {
        // Skips layout until the button has a width.
        if (this.width == 0f) return
        val isRtl = Localizer.isRtl
        val stage = requireStage()
        val controls = stage.touchSystem
        val scale = controls.scale

        val gap = 8 * scale
        val iconMargin = 12 * scale

        val contentAreaWidth = this.width - this.getPaddingLeft()
        // Example with scale 2 (gap 16, margin 24), width 400, left padding 16, maxWidth 500,
        // search icon 40 and arrow 30: min(500, 384) = 384, minus 40 + 48 gives 296, minus 30 + 16
        // gives 250.
        labelMaxWidth =
            Math.min(maxWidth, contentAreaWidth) -
                    (if (searchIcon != null) searchIcon!!.width + 2 * iconMargin else 0f)
        labelMaxWidth -= if (geoIcon.isVisible) (geoIcon.width + gap) else 0f
        // A width under 10 is only logged; layout goes on with that value.
        if (labelMaxWidth < 10) {
            Log.error(
                IllegalStateException(
                    "HeaderLocationButton.maxWidth is small, maxWidth=" + labelMaxWidth + ", getIconWidth()=" + this.width + ", gap=" + gap + ", searchIcon=" + searchIcon?.width + ", geoLocationIcon=" + geoIcon.width
                )
            )
        }
        titleTxt.maxLines = 2
        val hasSummary: Boolean
        val titleOverride = titleOverride
        if (titleOverride != null) {
            titleTxt.maxWidth = labelMaxWidth
            titleTxt.text = titleOverride
            hasSummary = false
            summaryTxt.isVisible = hasSummary
        } else {
            hasSummary = summaryText != null
            summaryTxt.isVisible = hasSummary
            if (hasSummary) {
                // With a summary, both labels are wrapped to the same width. Without one, the
                // title uses maxWidth with up to two lines.
                DisplayUtil.wrapTextToWidth(titleTxt, titleText, labelMaxWidth)
                DisplayUtil.wrapTextToWidth(summaryTxt, summaryText, labelMaxWidth)
            } else {
                titleTxt.maxWidth = labelMaxWidth
                titleTxt.text = titleText ?: ""
            }
        }

        var contentWidth = titleTxt.width
        if (summaryTxt.isVisible) {
            contentWidth = Math.max(contentWidth, summaryTxt.width)
        }
        // Total width of arrow, text and search-icon block, used to centre the group on tablets
        // and to place the search icon there.
        var centerOffset = if (geoIcon.isVisible) {
            geoIcon.width + gap + contentWidth
        } else {
            contentWidth
        }
        if (searchIcon != null) {
            centerOffset += searchIcon!!.width + 2 * iconMargin
        }

        var x = this.getPaddingLeft()
        // In RTL, x starts at the negated padding and steps leftward, so each element's width is
        // subtracted before it is placed.
        if (isRtl) {
            x = -this.getPaddingLeft()
        }
        if (Device.isTablet()) {
            // Tablets ignore padding and RTL and centre the whole group, e.g. width 400 with group
            // 250 starts at x = 75.
            x = this.width / 2 - centerOffset / 2
        }
        val centerY = height / 2

        // Position icon
        if (geoIcon.isVisible) {
            if (isRtl) {
                x -= geoIcon.width
            }
            geoIcon.x = x
            if (isRtl) {
                x -= gap
            } else {
                x += geoIcon.width + gap
            }
        }

        // Position title and summary
        if (isRtl) {
            x -= titleTxt.width
        }
        if (Device.isTablet()) {
            val xc = x + contentWidth / 2
            titleTxt.x = xc - titleTxt.width / 2
        } else {
            titleTxt.x = x
        }
        if (summaryTxt.isVisible) {
            titleTxt.y = gap
            summaryTxt.y = gap + titleTxt.height + 4 * scale
            if (Device.isTablet()) {
                val xc = x + contentWidth / 2
                summaryTxt.x = xc - summaryTxt.width / 2
            } else {
                summaryTxt.x = x
            }
            if (geoIcon.isVisible) {
                geoIcon.y = (titleTxt.y + titleTxt.height / 2 - geoIcon.height / 2)
            }
        } else {
            titleTxt.y = (centerY - titleTxt.height / 2)
        }
        val linesBeforeLayout = titleTxt.fontCache.lineHeight.toFloat()
        // This overrides the arrow y set above: it centres the arrow on the first title line using
        // the font line height, whatever the summary state.
        geoIcon.y = (titleTxt.y + linesBeforeLayout / 2 - geoIcon.height / 2)
        // Position search icon
        if (searchIcon != null) {
            // Phone: right edge minus icon width and margin. Tablet: right edge of the centred
            // group minus the same. RTL replaces both with -width + margin.
            var dx = if (Device.isTablet()) {
                this.width / 2 + centerOffset / 2
            } else {
                this.width
            } - (searchIcon!!.width + iconMargin)
            if (isRtl) {
                dx = -this.width + iconMargin
            }
            searchIcon!!.x = dx
            searchIcon!!.y = (centerY - searchIcon!!.height / 2)
        }
    }
}
