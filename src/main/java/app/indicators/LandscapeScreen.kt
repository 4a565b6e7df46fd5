/*
 * Builds the look of a landscape weather screen. At construction it loads textures from the
 * stage's UI atlas and derives font styles from the scale and device layout. It then registers one
 * handler per control key with the inherited registry. Each handler casts the control it receives
 * to a concrete widget type and assigns skins, fonts, paddings and minimum sizes made by the
 * shared skin factory methods below. Font styles and the live-button stripe must exist before any
 * handler reads them, so the init block builds them first and onLayoutChanged rebuilds them. Sizes
 * are multiples of uiManager.scale, often floored to whole pixels.
 */
package app.indicators

import crumbs.CrumbBar
import debug.DebugFlags
import app.forecast.DayTile
import app.forecast.DualLayerContainer
import app.forecast.ForecastPanel
import app.header.ScreenHeader
import app.hud.Control
import app.hud.ControlLayoutRegistry
import app.hud.ControlManager
import app.hud.DeviceType
import app.hud.DeviceType.PHONE
import app.hud.DeviceType.TABLET
import app.hud.DeviceType.TV
import app.hud.HighlightWidget
import app.hud.NanoMonitor
import app.hud.RsButton
import i18n.Localizer
import geometry.Rect2
import app.landscape.ui.LandscapeActionsPanel
import app.landscape.ui.LandscapePanel
import app.momentview.InspectorFolder
import app.screen2.LocationButton
import app.screen2.TopBarView
import app.skin.NineSliceSkin
import app.skin.ThreeSliceSkin
import app.texture.RoundRectBackground
import app.texture.StripeSkin
import app.timebar.TimeBar
import app.ui.copyright.CopyrightBar
import util.DimensionUtils
import weather.WeatherInfoView as WeatherStatePanel
import timeline.MomentView as ClassicInspector
import weather.WeatherInfo as PhoneInspector
import kotlin.math.floor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RingShape
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.BalloonSkin
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import scene.actors.ControlPlacement
import scene.actors.TextFieldFactory
import weather2.WeatherStage

/**
 * The layout passed in chooses between phone, tablet and TV sizes throughout. The class is open
 * and several handlers are protected open, so a subclass can override them.
 */
open class LandscapeScreen(
    val uiManager: ControlManager,
    screenLayout: DeviceType,
) : ControlLayoutRegistry(screenLayout) {
    /**
     * Nine-slice body behind most rounded skins. Its insets keep fractional scaled values, while
     * roundRectInvertedBody floors the same numbers.
     */
    protected val roundRectBody: RoundRectBackground
    protected val roundRectInvertedBody: RoundRectBackground
    /**
     * Flat rectangle region used by every rect-based skin. It is assigned once, in init.
     */
    private var rectTexture: TextureRegion
    protected val roundTabBody: RoundRectBackground
    protected val roundTabInvertedBody: RoundRectBackground
    /**
     * Stripe textures for the today tab of each time bar. They are built once, with arguments of
     * 14 and 5 times scale.
     */
    protected val timeStripeTextures: StripeSkin
    /**
     * lateinit because initLiveButtonUpSkin assigns it, not the declaration. Both the init block
     * and onLayoutChanged call that method, and LiveButtonInitializer reads the result.
     */
    protected lateinit var liveButtonUpSkinTextures: StripeSkin
    protected val cursorTexture: TextureRegion
    protected val cursorShadowTexture: TextureRegion
    private val cursorDotTexture: TextureRegion
    protected val cursorGlowTexture: TextureRegion

    /**
     * Evaluated on every read. It casts the manager's stage to WeatherStage, so a stage of any
     * other type throws ClassCastException here, and the init block's first texture lookup would
     * fail.
     */
    val stage: UiAtlas
        get() = (uiManager.stage as WeatherStage).uiAtlas

    /**
     * Read live from the manager, so each value derived from it is fixed at the moment it is
     * computed.
     */
    protected val scale: Float
        get() = uiManager.scale

    init {
        // Runs before any texture or register call, so the font styles set through initTextStyles
        // are in place before any handler can use them.
        initLiveButtonUpSkin()
        // Insets grow linearly with scale. At scale 1.5 they are 24, 24, 21, 21; at scale 1.3 they
        // stay fractional: 20.8, 20.8, 18.2, 18.2.
        roundRectBody =
            RoundRectBackground(
                stage.getRequiredTextureRegion("round-rect"),
                Rect2(
                    16 * scale,
                    16 * scale,
                    14 * scale,
                    14 * scale,
                ),
            )
        // Same insets as roundRectBody but floored. At scale 1.3, 20.8 becomes 20 and 18.2 becomes
        // 18.
        roundRectInvertedBody =
            RoundRectBackground(
                stage.getRequiredTextureRegion("round-rect-inverted"),
                Rect2(
                    floor((16 * scale)).toFloat(),
                    floor((16 * scale)).toFloat(),
                    floor((14 * scale)).toFloat(),
                    floor((14 * scale)).toFloat(),
                ),
            )
        rectTexture = stage.getRequiredTextureRegion("rect")
        // Tab insets are floored from 24 and 6; at scale 1.3 this gives 31, 31, 7, 7.
        // DayTileInitializer uses this body for the front layer of each tile.
        roundTabBody =
            RoundRectBackground(
                stage.getRequiredTextureRegion("round-tab"),
                Rect2(
                    floor((24 * scale)).toFloat(),
                    floor((24 * scale)).toFloat(),
                    floor((6 * scale)).toFloat(),
                    floor((6 * scale)).toFloat(),
                ),
            )
        // Inverted tab body with the same floored insets. DayTileInitializer uses it for the back
        // layers.
        roundTabInvertedBody =
            RoundRectBackground(
                stage.getRequiredTextureRegion("round-tab-inverted"),
                Rect2(
                    floor((24 * scale)).toFloat(),
                    floor((24 * scale)).toFloat(),
                    floor((6 * scale)).toFloat(),
                    floor((6 * scale)).toFloat(),
                ),
            )
        timeStripeTextures =
            StripeSkin(
                stage.getRequiredTextureRegion("time-stripe-round"),
                14 * scale,
                5 * scale,
            )
        // The four cursor regions are only stored here. TimeBarInitializer wraps each one in a new
        // SubTextureImage for every time bar it styles.
        cursorTexture = stage.getRequiredTextureRegion("cursor")
        cursorShadowTexture = stage.getRequiredTextureRegion("cursor-shadow")
        cursorDotTexture = stage.getRequiredTextureRegion("cursor-dot")
        cursorGlowTexture = stage.getRequiredTextureRegion("cursor-glow")

        // Each call pairs a handler with a single key, or with a base key plus a second name.
        // Several handlers share the base key RsButton and differ only in that second name.
        register(RsButtonInitializer(), "RsButton")
        register(RsButtonTransparentInitializer(), "RsButton", "RsButtonTransparent")
        register(NanoMonitorInitializer(), "NanoMonitor")
        register(HeaderLocationButtonInitializer(), "HeaderLocationButton")
        register(LocationButtonInitializer(), "LocationButton")
        register(TopBarInitializer(), "TopBar")
        register(HeaderInitializer(), "Header")
        register(RefreshSwitchInitializer(), "RefreshSwitch")
        register(TransparentRoundButtonInitializer(), "transparent-round-button")

        register(RoundButtonInitializer(), "round-button")
        register(GameButtonInitializer(), "RsButton", "game-button")
        register(ActionButtonInitializer(), "RsButton", "action-button")
        register(LiveButtonInitializer(), "RsButton", "yo-live-button")
        register(TvButtonInitializer(), "RsButton", "tv-button")
        register(CloseButtonInitializer(), "RsButton", "close-button")
        register(MessageLabelInitializer(), "RsButton", "message-label")
        register(PointedTooltipInitializer(), "pointed")
        register(InfoInitializer(), "info")

        register(RsSkinnedContainerInitializer(), "RsSkinnedContainer")
        register(TimeIndicatorInitializer(), "TimeIndicator")
        register(InspectorFolderInitializer(), "InspectorFolder")

        // Each inspector kind gets two handlers. The plain key only sets fonts; the "background"
        // variant sets the same fonts and also adds a round-rect background.
        register(PhoneInspectorInitializer(), "PhoneInspector")
        register(PhoneInspectorBackgroundInitializer(), "PhoneInspector", "background")

        register(ClassicInspectorInitializer(), "ClassicInspector")
        register(ClassicInspectorBackgroundInitializer(), "ClassicInspector", "background")

        register(CrumbBarInitializer(), "CrumbBar")
        register(CopyrightBarInitializer(), "CopyrightBar")
        register(LandscapeActionsPanelInitializer(), "LandscapeActionsPanel")
        register(TimeBarInitializer(), "TimeBar")
        register(ForecastPanelInitializer(), "ForecastPanel")
        register(DayTileInitializer(), "DayTile")
        register(DayTileSeparatorInitializer(), "DayTileSeparator")
        register(WeatherStatePanelInitializer(), "WeatherStatePanel")
        // The same handler class is registered under two keys, each with its own instance, so both
        // panel kinds get identical skins.
        register(AppLandscapePanelInitializer(), "AppLandscapePanel")
        register(AppLandscapePanelInitializer(), "WallpaperLandscapePanel")
    }

    /**
     * Default skin for ordinary rectangular buttons. It uses the round-rect body with the
     * background schemes, switching to the dark schemes while pressed.
     */
    private fun createRoundRectSkin(): HighlightWidget = HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
        skin.name = "skin"
        skin.alphaSchemeId = "backgroundAlpha"
        skin.colorSchemeId = "backgroundColor"
        skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
        skin.pressedColorSchemeId = "darkBackgroundColor"
    }

    /**
     * Alpha is fixed at 1 at rest and when pressed, and the colour comes from focusColor. Each
     * call with the default argument builds a new round-rect body; circle buttons pass a RingShape
     * instead.
     */
    protected fun createFocusSkin(body: DisplayObject = NineSliceSkin(roundRectBody)): HighlightWidget = HighlightWidget(body).also { skin ->
        skin.name = "skin"
        skin.alphaOverride = 1f
        skin.colorSchemeId = "focusColor"
        skin.pressedAlphaOverride = 1f
    }

    /**
     * On TV, a highlighted tile gets a round-rect body with every corner overridden except
     * top-left, and a compact tile gets every corner overridden except top-right. Highlighted is
     * checked first, so a tile that is both gets the highlighted form.
     */
    protected fun createTileSkin(tile: DayTile): DisplayObject {
        val highlightSkin: HighlightWidget? = if (screenLayout == TV) {
            if (tile.isHighlighted2()) {
                HighlightWidget(NineSliceSkin(roundRectBody).also {
                    it.setPartOverride(NineSliceSkin.Part.TOP_RIGHT, true)
                    it.setPartOverride(NineSliceSkin.Part.BOTTOM_LEFT, true)
                    it.setPartOverride(NineSliceSkin.Part.BOTTOM_RIGHT, true)
                })
            } else{
                if (tile.isCompact()) HighlightWidget(NineSliceSkin(roundRectBody).also {
                    it.setPartOverride(NineSliceSkin.Part.TOP_LEFT, true)
                    it.setPartOverride(NineSliceSkin.Part.BOTTOM_LEFT, true)
                    it.setPartOverride(NineSliceSkin.Part.BOTTOM_RIGHT, true)

                }) else {
                    null
                }
            }
        } else null

        // Tiles that are neither highlighted nor compact, and every tile off TV, fall back to the
        // flat rect texture.
        val skin: HighlightWidget = highlightSkin ?: HighlightWidget(SubTextureImage(rectTexture))
        skin.name = "skin"
        // The schemes are the reverse of createRoundRectSkin: dark at rest and the plain
        // background while pressed.
        skin.alphaSchemeId = "darkBackgroundAlpha"
        skin.colorSchemeId = "darkBackgroundColor"
        skin.pressedAlphaSchemeId = "backgroundAlpha"
        skin.pressedColorSchemeId = "backgroundColor"
        return skin
    }

    /**
     * Flat dark rect with fixed alpha and colour overrides for the pressed state. The top bar and
     * the header use it.
     */
    protected fun createDarkRectSkin(): DisplayObject {
        return HighlightWidget(SubTextureImage(rectTexture)).also { skin ->
            skin.name = "skin"
            skin.alphaSchemeId = "darkBackgroundAlpha"
            skin.colorSchemeId = "darkBackgroundColor"
            skin.pressedAlphaOverride = 1f
            skin.pressedColorOverride = 0xFF0000
        }
    }

    /**
     * Dark schemes with alphaOverride 0 applied at rest. Unlike most factories here, it sets no
     * name.
     */
    protected fun createTransparentRectSkin(): HighlightWidget {
        return HighlightWidget(SubTextureImage(rectTexture)).also { skin ->
            skin.alphaSchemeId = "darkBackgroundAlpha"
            skin.colorSchemeId = "darkBackgroundColor"
            skin.alphaOverride = 0f
            skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
            skin.pressedColorSchemeId = "darkBackgroundColor"
        }
    }

    /**
     * Shared base for rectangular buttons: handlers call it first and then overwrite individual
     * fields. The minimum size is floor(36·scale), or floor(54·scale) on tablet only, so TV uses
     * the phone value; at scale 1.5 that is 54 against 81. mediumFontStyle must already be set by
     * initTextStyles.
     */
    protected fun applyRoundButtonStyle(b: RsButton) {
        b.paddingTop = 4 * scale
        b.paddingBottom = 4 * scale
        b.paddingLeft = 8 * scale
        b.paddingRight = 8 * scale
        b.gap = 6 * scale
        b.contentWidth = 44 * scale
        b.contentHeight = 44 * scale
        b.fontStyle = mediumFontStyle
        b.alphaKey = "alpha"
        b.colorKey = "color"
        b.gap = 0f
        var size2 = floor(36 * scale)
        if (screenLayout == TABLET) {
            size2 = floor(54 * scale)
        }
        b.minWidth = size2
        b.minHeight = size2
    }

    /**
     * Rebuilds the text styles first, then the live-button stripe, both at the current scale.
     */
    private fun initLiveButtonUpSkin() {
        initTextStyles()
        // Stripe arguments are 19 and 9 times scale with horizontal orientation. Each live button
        // wraps this in its own ThreeSliceSkin.
        liveButtonUpSkinTextures =
            StripeSkin(
                stage.getRequiredTextureRegion("live-button-up"),
                19 * scale,
                9 * scale,
                "horizontal",
            )
    }

    /**
     * Each style pairs a font family with DimensionUtils.toPixels of a scaled size chosen by
     * layout. Sizes: small 15 on phone, else 17; medium 18 or 21; large 35 on TV, 42 on tablet,
     * else 29; ampm 26, 24 or 16; smallTime 12 or 18; huge 48 or 50. For example, at scale 2 on a
     * phone the small style gets toPixels(30).
     */
    private fun initTextStyles() {
        var fontStyle2 = ControlPlacement(FontFamilies.instance.regularFamily, if (screenLayout == PHONE) DimensionUtils.toPixels(15 * scale) else DimensionUtils.toPixels(17 * scale)).also { it.name = "small" }
        smallFontStyle = fontStyle2
        fontStyle2 = ControlPlacement(FontFamilies.instance.regularFamily, if (screenLayout == PHONE) DimensionUtils.toPixels(18 * scale) else DimensionUtils.toPixels(21 * scale)).also { it.name = "medium" }
        mediumFontStyle = fontStyle2
        fontStyle2 = ControlPlacement(FontFamilies.instance.lightFamily, when (screenLayout) {
            TV -> DimensionUtils.toPixels(35 * scale)
            TABLET -> DimensionUtils.toPixels(42 * scale)
            else -> DimensionUtils.toPixels(29 * scale)
        }).also { it.name = "large" }
        largeFontStyle = fontStyle2
        fontStyle2 = ControlPlacement(FontFamilies.instance.regularFamily, when (screenLayout) {
            TV -> DimensionUtils.toPixels(26 * scale)
            TABLET -> DimensionUtils.toPixels(24 * scale)
            else -> DimensionUtils.toPixels(16 * scale)
        }).also { it.name = "ampm" }
        ampmFontStyle = fontStyle2
        fontStyle2 = ControlPlacement(FontFamilies.instance.regularFamily, if (screenLayout == PHONE) DimensionUtils.toPixels(12 * scale) else DimensionUtils.toPixels(18 * scale)).also { it.name = "smallTime" }
        smallTimeFontStyle = fontStyle2
        fontStyle2 = ControlPlacement(FontFamilies.instance.lightFamily, if (screenLayout == PHONE) DimensionUtils.toPixels(48 * scale) else DimensionUtils.toPixels(50 * scale)).also { it.name = "huge" }
        hugeFontStyle = fontStyle2
    }

    /**
     * Left empty, so the textures and styles built here are kept across resets.
     */
    override fun reset() {}

    /**
     * Only the font styles and the live-button stripe are rebuilt here. The round-rect, tab,
     * stripe, rect and cursor textures keep the insets computed at construction.
     */
    override fun onLayoutChanged() {
        initLiveButtonUpSkin()
    }

    companion object {
    }

    /**
     * Circle buttons get their focus and selection rings from styleCircleButton, plus a ring
     * default skin from createEmptySkin.
     */
    protected open inner class RoundButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            styleCircleButton(button)
            button.defaultSkin = createEmptySkin()
        }
    }

    /**
     * Identical to RoundButtonInitializer, except that the default ring skin carries alphaOverride
     * 0.
     */
    protected open inner class TransparentRoundButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            styleCircleButton(button)
            button.defaultSkin = createEmptySkin().also { skin ->
                skin.alphaOverride = 0f
            }
        }
    }

    /**
     * Phone sizing follows the bar's own view layout, while the TV corner choices follow this
     * screen's layout, so the two checks read different sources. Phone at scale 2 gives sideMargin
     * 50, gapWidth 8 and height 140. Other layouts at scale 1.3 give floor(52)=52, floor(5.2)=5
     * and floor(117)=117.
     */
    private inner class TimeBarInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val timeBar = control as TimeBar
            val isPhone: Boolean = timeBar.view.screenLayout == PHONE
            // On TV the today body has its top-left and top-right parts overridden; on other
            // layouts the round-rect body is used unchanged.
            val todaySkin: NineSliceSkin = if (screenLayout == TV) NineSliceSkin(roundRectBody).also { skin ->
                skin.setPartOverride(NineSliceSkin.Part.TOP_LEFT, true)
                skin.setPartOverride(NineSliceSkin.Part.TOP_RIGHT, true)
            } else NineSliceSkin(roundRectBody)
            timeBar.todaySkin = HighlightWidget(todaySkin).also { skin ->
                skin.name = "skin"
                skin.alphaSchemeId = "backgroundAlpha"
                skin.colorSchemeId = "backgroundColor"
            }
            timeBar.todayBackSkin = HighlightWidget(NineSliceSkin(roundRectInvertedBody)).also { skin ->
                skin.name = "back"
                skin.alphaSchemeId = "darkBackgroundAlpha"
                skin.colorSchemeId = "darkBackgroundColor"
                skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
                skin.pressedColorSchemeId = "darkBackgroundColor"
            }
            // Tomorrow's body overrides top-left, top-right and bottom-left, and bottom-right on
            // every layout except TV. It keeps the background alpha but takes its colour from
            // darkBackgroundColor.
            timeBar.tomorrowSkin =
                HighlightWidget(NineSliceSkin(roundRectBody).also { skin ->
                    skin.setPartOverride(NineSliceSkin.Part.TOP_LEFT, true)
                    skin.setPartOverride(NineSliceSkin.Part.TOP_RIGHT, true)
                    skin.setPartOverride(NineSliceSkin.Part.BOTTOM_LEFT, true)
                    skin.setPartOverride(NineSliceSkin.Part.BOTTOM_RIGHT, screenLayout != TV)
                }).also { skin ->
                skin.name = "skin"
                skin.alphaSchemeId = "backgroundAlpha"
                skin.colorSchemeId = "darkBackgroundColor"
            }
            val barHeight: Float
            if (isPhone) {
                timeBar.sideMargin = floor(25 * scale)
                timeBar.gapWidth = floor(4 * scale)
                barHeight = floor(70 * scale)
            } else {
                timeBar.sideMargin = floor(40 * scale)
                timeBar.gapWidth = floor(4 * scale)
                barHeight = floor(90 * scale)
            }
            timeBar.height = barHeight
            val timeStripe =
                ThreeSliceSkin(timeStripeTextures).also { s ->
                    s.name = "timeStripe"
                }
            // Each bar gets a new ThreeSliceSkin from the shared stripe textures. The tab height
            // of 20 or 24 times scale is not floored.
            timeBar.todayTab.timeStripe = timeStripe
            timeBar.todayTab.height = if (isPhone) 20 * scale else 24 * scale
            val cursor = timeBar.cursor
            // The cursor image is drawn at 1.8 times its size off phone and at its natural size on
            // phone.
            cursor.cursorTexture =
                SubTextureImage(cursorTexture).also { t ->
                    t.scale = if (isPhone) 1.0f else 1.8f
                }
            cursor.shadowTexture = SubTextureImage(cursorShadowTexture)
            // The dot is built from cursorDotTexture.
            cursor.dotTexture = SubTextureImage(cursorDotTexture)
            cursor.glowTexture = SubTextureImage(cursorGlowTexture)
            // Runs only after all four cursor images are assigned.
            cursor.updateLayout()
            val minorTicks = timeBar.minorTicks
            minorTicks.fontStyle = mediumFontStyle
            // On phone the height is 21.5 times scale, so at scale 1 it stays fractional at 21.5.
            minorTicks.height = if (isPhone) scale * 21.5f else 28 * scale
            timeBar.todayTab.fontStyle = smallTimeFontStyle
        }
    }

    /**
     * Title and subtitle share the small style, the temperature uses huge and the date large, with
     * a fixed text colour.
     */
    private inner class PhoneInspectorInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val inspector = control as PhoneInspector
            inspector.titleFontStyle = smallFontStyle
            inspector.subtitleFontStyle = smallFontStyle
            inspector.temperatureFontStyle = hugeFontStyle
            inspector.dateFontStyle = largeFontStyle
            inspector.textColor = 0xffffff
        }
    }

    /**
     * Repeats PhoneInspectorInitializer's settings and adds a round-rect background. That
     * background uses the background schemes and sets no pressed schemes.
     */
    private inner class PhoneInspectorBackgroundInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val inspector = control as PhoneInspector
            inspector.titleFontStyle = smallFontStyle
            inspector.subtitleFontStyle = smallFontStyle
            inspector.temperatureFontStyle = hugeFontStyle
            inspector.dateFontStyle = largeFontStyle
            inspector.textColor = 0xffffff
            inspector.background =
                HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
                    skin.alphaSchemeId = "backgroundAlpha"
                    skin.colorSchemeId = "backgroundColor"
                    skin.name = "skin"
                }
        }
    }

    /**
     * Fonts go through setter methods: medium for the title, small for labels and huge for values.
     */
    private inner class ClassicInspectorInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val inspector = control as ClassicInspector
            inspector.setTitleFontStyle(mediumFontStyle)
            inspector.setLabelFontStyle(smallFontStyle)
            inspector.setValueFontStyle(hugeFontStyle)
        }
    }

    private inner class ClassicInspectorBackgroundInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val inspector = control as ClassicInspector
            inspector.setTitleFontStyle(mediumFontStyle)
            inspector.setLabelFontStyle(smallFontStyle)
            inspector.setValueFontStyle(hugeFontStyle)
            inspector.background =
                HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
                    skin.alphaSchemeId = "backgroundAlpha"
                    skin.colorSchemeId = "backgroundColor"
                    skin.name = "skin"
                }
        }
    }

    /**
     * Protected so subclasses can refer to it; both landscape panel keys use this handler.
     */
    protected inner class AppLandscapePanelInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as LandscapePanel).setDefaultSkin(createPlainRoundRectSkin())
        }
    }

    private inner class WeatherStatePanelInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as WeatherStatePanel).applySkin(createPlainRoundRectSkin())
        }
    }

    /**
     * Info tooltips get the flat rect skin and the small font, with no pointer image.
     */
    private inner class InfoInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val tooltip = control as Tooltip
            tooltip.setTooltipSkin(createRectSkin())
            tooltip.fontStyle = smallFontStyle
        }
    }

    /**
     * The pointer image's pivot is moved to its horizontal middle; a pointer 20 wide pivots at 10.
     * It is then joined with a round-rect body in a BalloonSkin, and the tooltip colour is read
     * from the manager's highlightColor property.
     */
    private inner class PointedTooltipInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val tooltip = control as Tooltip
            val groundTexture = (WeatherStage.instance.uiAtlas).getRequiredTextureRegion("tooltip-pointer")
            val leaves = SubTextureImage(groundTexture)
            leaves.pivotX = leaves.width / 2
            tooltip.setTooltipSkin(BalloonSkin(leaves, NineSliceSkin(roundRectBody)))
            val highlightColor: Int = uiManager.getIntProperty("highlightColor")
            tooltip.fontStyle = smallFontStyle
            tooltip.setTooltipColor(highlightColor)
        }
    }

    /**
     * The atlas circle image is wrapped directly and the close icon becomes pendingTextSkin.
     * Unlike the other button handlers, this one sets no scaled sizes or paddings.
     */
    private inner class CloseButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            val uiAtlas = WeatherStage.instance.uiAtlas
            val smallRoundButtonTexture = (uiAtlas.getRequiredImage("small-circle"))
            val skin = HighlightWidget(smallRoundButtonTexture)
            skin.alphaSchemeId = "backgroundAlpha"
            skin.colorSchemeId = "backgroundColor"
            button.defaultSkin = skin

            button.alphaKey = "alpha"
            button.colorKey = "color"
            button.pendingTextSkin =
                (
                    WeatherStage.instance.uiAtlas.getRequiredImage(
                        "small-close-icon",
                    )
                )
        }
    }

    /**
     * Starts from applyRoundButtonStyle, then overrides the font and padding. The alpha and colour
     * keys are cleared, and the skin uses fixed overrides instead of schemes. The qualified scale
     * names this screen's property from inside the handler, and isInteractive false turns off
     * input for the label.
     */
    private inner class MessageLabelInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            button.fontStyle = smallFontStyle
            button.setPadding(8 * this@LandscapeScreen.scale)
            button.alphaKey = null
            button.colorKey = null
            button.defaultSkin =
                HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
                    skin.name = "skin"
                    skin.alphaOverride = 0.8f
                    skin.colorOverride = 0x3D4A57
                    skin.pressedAlphaOverride = 1f
                }

            button.isInteractive = false
        }
    }

    /**
     * Protected open so a subclass can replace the default rectangular button styling.
     */
    protected open inner class RsButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            button.defaultSkin = createRoundRectSkin()
        }
    }

    /**
     * Transparent rect skin at rest, with the round-rect focus skin from createFocusSkin.
     */
    private inner class RsButtonTransparentInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            button.defaultSkin = createTransparentRectSkin()
            button.focusedSkin = createFocusSkin()
        }
    }

    /**
     * The header location button gets the transparent rect skin through setDefaultSkin.
     */
    private inner class HeaderLocationButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val b = control as SkinnedContainer
            val skin = createTransparentRectSkin()
            b.setDefaultSkin(skin)
        }
    }

    /**
     * Generic skinned containers get the round-rect skin without a name.
     */
    private inner class RsSkinnedContainerInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val b = control as SkinnedContainer
            val skin = createPlainRoundRectSkin()
            b.setDefaultSkin(skin)
        }
    }

    /**
     * Both icons come straight from atlas regions, with no scaling set here.
     */
    private inner class RefreshSwitchInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val b = control as RefreshSwitch
            val uiAtlas = WeatherStage.instance.uiAtlas

            b.backgroundIcon = (SubTextureImage(uiAtlas.getRequiredTextureRegion("ic_circle_container_24dp")))
            b.refreshIcon = SubTextureImage(uiAtlas.getRequiredTextureRegion("ic_refresh_white_24dp"))
        }
    }

    private inner class TopBarInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as TopBarView).setDefaultSkin(createDarkRectSkin())
        }
    }

    /**
     * The side inset is 0 at any scale; setPendingModel receives the medium font style.
     */
    private inner class HeaderInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as ScreenHeader).let { headerContentView ->
                headerContentView.setSideInset(0 * scale)
                headerContentView.setSkin(createDarkRectSkin())
                headerContentView.setPendingModel(mediumFontStyle)
            }
        }
    }

    /**
     * Actions panels share the flat rect skin used by info tooltips.
     */
    private inner class LandscapeActionsPanelInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as LandscapeActionsPanel).setDefaultSkin(createRectSkin())
        }
    }

    /**
     * Flat rect counterpart of createRoundRectSkin: background schemes at rest, dark schemes while
     * pressed, and no name.
     */
    private fun createRectSkin(): HighlightWidget = HighlightWidget(SubTextureImage(rectTexture)).also { skin ->
            skin.alphaSchemeId = "backgroundAlpha"
            skin.colorSchemeId = "backgroundColor"
            skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
            skin.pressedColorSchemeId = "darkBackgroundColor"
        }

    private inner class CrumbBarInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as CrumbBar).setSelectedSubTexture(
                    WeatherStage.instance.
                    uiAtlas.getRequiredTextureRegion("android-crumb-selected"))
            // The cast in the first call smart-casts control to CrumbBar, so this call needs no
            // second cast.
            control.setCrumbTexture(
                WeatherStage.instance.uiAtlas.getRequiredTextureRegion("android-crumb"))
        }
    }

    /**
     * Alpha and colour names go through setters. The body is named locationButtonBody, and the
     * focus skin is the default round-rect one.
     */
    private inner class LocationButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as LocationButton
            button.setAlphaName("alpha")
            button.setColorName("color")
            val body =
                NineSliceSkin(roundRectBody).also { skin ->
                    skin.name = "locationButtonBody"
                }
            button.setDefaultSkin(HighlightWidget(body).also { skin ->
                skin.name = "skin"
                skin.alphaSchemeId = "backgroundAlpha"
                skin.colorSchemeId = "backgroundColor"
                skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
                skin.pressedColorSchemeId = "darkBackgroundColor"
            })
            button.focusedSkin = createFocusSkin()
        }
    }

    /**
     * Ring-shaped counterpart of createRoundRectSkin, used as the default skin of both
     * round-button kinds.
     */
    private fun createEmptySkin(): HighlightWidget = HighlightWidget(RingShape()).also { skin ->
            skin.name = "skin"
            skin.alphaSchemeId = "backgroundAlpha"
            skin.colorSchemeId = "backgroundColor"
            skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
            skin.pressedColorSchemeId = "darkBackgroundColor"
        }

    /**
     * Ring inset by 4 times scale, with alpha fixed at 0.5 and colour from selectionColor.
     */
    private fun createSelectionSkin(): HighlightWidget = HighlightWidget(RingShape().apply {
        innerMargin = 4 * scale
    }).apply {
        alphaOverride = 0.5f
        colorSchemeId = "selectionColor"
        name = "selection"
    }

    /**
     * The minimum size is floor(40·scale), or floor(54·scale) on tablet and TV; at scale 1.5 that
     * is 60 against 81. Each call creates new focus and selection rings and enables focus.
     * Paddings and gap are left unchanged.
     */
    private fun styleCircleButton(button: RsButton) {
        button.contentWidth = 44 * scale
        button.contentHeight = 44 * scale
        button.alphaKey = "alpha"
        button.colorKey = "color"
        var size2 = floor(40 * scale)
        if (screenLayout == TABLET || screenLayout == TV) {
            size2 = floor(54 * scale)
        }
        button.focusedSkin = createFocusSkin(RingShape())
        button.selectedSkin = createSelectionSkin()
        button.setFocusEnabled(true)
        button.minWidth = size2
        button.minHeight = size2
        button.fontStyle = smallFontStyle
    }

    /**
     * Same schemes as createRoundRectSkin but without a name, for containers and panels.
     */
    private fun createPlainRoundRectSkin(): HighlightWidget = HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
        skin.alphaSchemeId = "backgroundAlpha"
        skin.colorSchemeId = "backgroundColor"
        skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
        skin.pressedColorSchemeId = "darkBackgroundColor"
    }

    /**
     * Builds two separate stripe bodies from liveButtonUpSkinTextures, one for the up skin and one
     * for the focus skin. Each is mirrored with scaleX -1 when the locale is right-to-left.
     */
    private inner class LiveButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val saveButton = control as RsButton
            saveButton.name = "liveButton"
            val uiAtlas = WeatherStage.instance.uiAtlas
            val body: DisplayObject = ThreeSliceSkin(liveButtonUpSkinTextures).also { s ->
                s.name = "liveButtonBody"
                if (Localizer.isRtl) {
                    s.scaleX = -1f
                }
            }
            val upSkin = HighlightWidget(body).also { skin ->
                skin.name = "skin"
                skin.alphaSchemeId = "backgroundAlpha"
                skin.colorSchemeId = "backgroundColor"
                skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
                skin.pressedColorSchemeId = "darkBackgroundColor"
            }
            saveButton.alphaKey = "alpha"
            saveButton.colorKey = "color"
            // Replaces the "skin" name given in the also block before the skin is assigned.
            upSkin.name = "liveButton upSkin"
            saveButton.defaultSkin = upSkin
            val focusBody: DisplayObject = ThreeSliceSkin(liveButtonUpSkinTextures).also { b ->
                if (Localizer.isRtl) {
                    b.scaleX = -1f
                }
                b.name = "liveButtonBody"
            }

            val focusedSkin = HighlightWidget(focusBody).also { skin ->
                skin.name = "skin"
                skin.alphaOverride = 1f

                skin.colorSchemeId = "focusColor"
                skin.pressedAlphaOverride = 1f
            }
            saveButton.focusedSkin = focusedSkin
            saveButton.setFocusEnabled(true)
            // toInt truncates, which matches floor for positive values. At scale 1.3, gap 7.8
            // becomes 7, minWidth 91 stays 91, minHeight 45.5 becomes 45, and the non-phone
            // vertical padding 13 stays 13.
            saveButton.gap = (6 * scale).toInt().toFloat()
            val labelFontStyle: ControlPlacement
            // Phone uses no vertical padding, start 12 and end 8, and the small font. Other
            // layouts use truncated vertical padding of 10, start and end of 20, and the medium
            // font.
            if (screenLayout == PHONE) {
                saveButton.paddingTop = 0f
                saveButton.paddingBottom = 0f
                saveButton.setStartPadding(12 * scale)
                saveButton.setEndPadding(8 * scale)
                labelFontStyle = smallFontStyle
            } else {
                saveButton.paddingTop = (10 * scale).toInt().toFloat()
                saveButton.paddingBottom = (10 * scale).toInt().toFloat()
                saveButton.setStartPadding(20 * scale)
                saveButton.setEndPadding(20 * scale)
                labelFontStyle = mediumFontStyle
            }
            // The label is a new text field built from whichever style the branch chose.
            saveButton.label = TextFieldFactory.create(labelFontStyle)
            saveButton.minWidth = (70 * scale).toInt().toFloat()
            saveButton.minHeight = (35 * scale).toInt().toFloat()
            saveButton.contentWidth = 30 * scale
            saveButton.contentHeight = 75 * scale
            // The icon region is fetched with getTextureRegion and flipped horizontally when the
            // locale is right-to-left.
            saveButton.pendingTextSkin = (SubTextureImage(uiAtlas.getTextureRegion("live-rewind")))
            saveButton.isIconXFlip = Localizer.isRtl
            saveButton.iconColor = 0xffffff
            saveButton.iconAlign = 0
        }
    }

    private inner class CopyrightBarInitializer : ControlHandler() {
        override fun handle(control: Control) {
            (control as CopyrightBar).fontStyle = smallFontStyle
        }
    }

    /**
     * Fixed full alpha and a fixed colour at rest, alpha 0.8 when pressed, with the scheme keys
     * cleared.
     */
    private inner class ActionButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            button.alphaKey = null
            button.colorKey = null
            button.defaultSkin =
                HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
                    skin.name = "skin"
                    skin.alphaOverride = 1f
                    skin.colorOverride = 0x065190
                    skin.pressedAlphaOverride = 0.8f
                }
        }
    }

    /**
     * After the base style, content height rises to 60 times scale and padding becomes 8 vertical
     * and 16 horizontal. The label's multColor and alpha are fixed.
     */
    private inner class GameButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            button.contentHeight = 60 * scale
            button.paddingTop = 8 * scale
            button.paddingBottom = 8 * scale
            button.paddingLeft = 16 * scale
            button.paddingRight = 16 * scale
            button.alphaKey = null
            button.colorKey = null
            button.label = TextFieldFactory.create(mediumFontStyle).also { tf ->
                tf.multColor = 0xffffff
                tf.alpha = 1.0f
            }
            button.defaultSkin =
                HighlightWidget(NineSliceSkin(roundRectBody)).also { skin ->
                    skin.name = "skin"
                    skin.alphaOverride = 0.8f
                    skin.colorOverride = 0x113F6F
                    skin.pressedColorOverride = 0x113F6F
                    skin.pressedAlphaOverride = 0.6f
                }
        }
    }

    /**
     * Padding is 4 on every side. The minimum size of 53 times scale is not floored and replaces
     * the floored value from applyRoundButtonStyle; at scale 1.3 it is 68.9.
     */
    private inner class TvButtonInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as RsButton
            applyRoundButtonStyle(button)
            val size2 = (53 * scale)

            button.paddingTop = 4 * scale
            button.paddingBottom = 4 * scale
            button.paddingLeft = 4 * scale
            button.paddingRight = 4 * scale
            button.minWidth = size2
            button.minHeight = size2

            button.fontStyle = mediumFontStyle
            button.defaultSkin = createPlainRoundRectSkin()
            button.focusedSkin = createFocusSkin()
            button.setFocusEnabled(true)
        }
    }

    /**
     * The default skin comes from createTileSkin, and the override background stacks a front tab
     * over a back inverted tab. On TV, a highlighted tile hides the back's top-left part and a
     * compact tile hides top-right, which is the corner createTileSkin leaves without an override.
     */
    private inner class DayTileInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val dayTile = control as DayTile
            dayTile.setDefaultSkin(createTileSkin(dayTile))
            // The pressed schemes equal the resting ones, so the front layer looks the same when
            // pressed.
            val frontSkin =
                HighlightWidget(NineSliceSkin(roundTabBody)).also { front ->
                    front.name = "front"
                    front.alphaSchemeId = "backgroundAlpha"
                    front.colorSchemeId = "backgroundColor"
                    front.pressedAlphaSchemeId = "backgroundAlpha"
                    front.pressedColorSchemeId = "backgroundColor"
                }
            val backSkin = NineSliceSkin(roundTabInvertedBody).also { skin ->
                if (screenLayout == TV) {
                    if (dayTile.isHighlighted2()) {
                        skin.setPartVisible(NineSliceSkin.Part.TOP_LEFT, false)
                    } else if (dayTile.isCompact()) {
                        skin.setPartVisible(NineSliceSkin.Part.TOP_RIGHT, false)
                    }
                }
            }

            val back = HighlightWidget(backSkin).also { back ->
                back.name = "back"
                back.alphaSchemeId = "darkBackgroundAlpha"
                back.colorSchemeId = "darkBackgroundColor"
                back.pressedAlphaSchemeId = "darkBackgroundAlpha"
                back.pressedColorSchemeId = "darkBackgroundColor"
            }

            dayTile.setOverrideBackground(DualLayerContainer(frontSkin, back).also { s ->
                s.name = "skin"

            })

            // The focus-coloured pair is built only when the debug flag is off, and it is handed
            // to setDisabledSkin. The tint is also set only in this branch.
            if (!DebugFlags.disableFocusSkins) {
                val frontFocused = HighlightWidget(NineSliceSkin(roundTabBody)).also { front ->
                    front.name = "frontFocusedSkin"
                    front.alphaOverride = 1f
                    front.colorSchemeId = "focusColor"
                    front.pressedAlphaOverride = 1f
                }
                val backFocusSkin = NineSliceSkin(roundTabInvertedBody).also { front ->
                    if (screenLayout == TV) {
                        if (dayTile.isHighlighted2()) {
                            front.setPartVisible(NineSliceSkin.Part.TOP_LEFT, false)
                        } else if (dayTile.isCompact()) {
                            front.setPartVisible(NineSliceSkin.Part.TOP_RIGHT, false)
                        }
                    }
                }
                val backFocused = HighlightWidget(backFocusSkin).also { backF ->
                    backF.name = "backFocusedSkin"
                    backF.alphaSchemeId = "darkBackgroundAlpha"
                    backF.colorSchemeId = "darkBackgroundColor"
                }

                dayTile.setDisabledSkin(DualLayerContainer(frontFocused, backFocused).also { f ->
                    f.name = "skin"
                })
                dayTile.tint = 0xffffff
            }
            // The font styles are set whatever the debug flag is.
            dayTile.setSmallFontStyle(smallFontStyle)
            dayTile.setMediumFontStyle(mediumFontStyle)

        }
    }

    private inner class DayTileSeparatorInitializer : ControlHandler() {
        override fun handle(control: Control) {
            // Separator tiles are not supported; styling one always fails.
            createDarkRectSkin()
            throw NullPointerException()
        }
    }

    /**
     * Folders use the round-rect body with the same schemes as createRoundRectSkin, assigned
     * through the skin property.
     */
    private inner class InspectorFolderInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val folder = control as InspectorFolder
            val body = NineSliceSkin(roundRectBody)
            folder.skin =
                HighlightWidget(body).also { skin ->
                    skin.name = "skin"
                    skin.alphaSchemeId = "backgroundAlpha"
                    skin.colorSchemeId = "backgroundColor"
                    skin.pressedAlphaSchemeId = "darkBackgroundAlpha"
                    skin.pressedColorSchemeId = "darkBackgroundColor"
                }
        }
    }

    /**
     * Fixed tile colour with alpha 0.55.
     */
    private inner class ForecastPanelInitializer() : ControlHandler() {
        override fun handle(control: Control) {
            val panel = control as ForecastPanel
            panel.tileColor = 0x7d7d7d
            panel.tileAlpha = 0.55f
        }
    }

    /**
     * labelOverride is cleared. Top, left and right padding of 4 times scale is set off phone
     * only; bottom padding is never set, and on phone all padding keeps its prior values.
     */
    private inner class TimeIndicatorInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val b = (control as TimeIndicator)
            b.setDefaultSkin(createPlainRoundRectSkin())
            b.labelOverride = null
            if (screenLayout != PHONE) {
                b.setPaddingTop(4 * scale)
                b.setPaddingLeft(4 * scale)
                b.setPaddingRight(4 * scale)
            }
        }
    }

    /**
     * NanoMonitor must be an RsButton subtype to pass to applyRoundButtonStyle. The small font
     * then replaces the medium one that call set.
     */
    private inner class NanoMonitorInitializer : ControlHandler() {
        override fun handle(control: Control) {
            val button = control as NanoMonitor
            applyRoundButtonStyle(button)
            button.defaultSkin = createRoundRectSkin()
            button.fontStyle = smallFontStyle
        }
    }

    /**
     * Built on the first call to defaultSkin and returned as the same instance on every later
     * call. Kotlin's default lazy is synchronized.
     */
    private val warningRoundSkin by lazy { createEmptySkin() }
    /**
     * Likewise built on the first squareSkin call and then shared; it reuses createRectSkin's flat
     * background schemes.
     */
    private val warningSquareSkin by lazy { createRectSkin() }

    /** The phone's weather warning button skin beside the time in portrait: the round one. */
    fun defaultSkin(): HighlightWidget = warningRoundSkin

    /** The phone's weather warning button skin in landscape and display mode 2: the square one. */
    fun squareSkin(): HighlightWidget = warningSquareSkin
}
