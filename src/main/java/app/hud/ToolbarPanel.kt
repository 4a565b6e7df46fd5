/*
 * Registers styling handlers for RsButton and NanoMonitor controls, scaling every size by the
 * manager's scale. The constructor registers both handlers and sets the small and medium font
 * styles with insets that depend on the device. It also builds one shared background from the
 * atlas's "round-rect" region. Each handler casts the control, applies the common padding, gap,
 * minimum size and fonts, then wraps the shared background in a nine-slice skin with a default
 * color and 0.8 alpha.
 */
package app.hud

import geometry.Rect2
import app.texture.RoundRectBackground
import device.Device
import util.DimensionUtils
import app.skin.NineSliceSkin
import scene.actors.ControlPlacement

class ToolbarPanel(uiManager: ControlManager, screenLayout: DeviceType) : ControlLayoutRegistry(screenLayout) {
    /**
     * Read once at construction; the sizes below use this value.
     */
    private var scale: Float = uiManager.scale
    private val background: RoundRectBackground

    init {
        // create factories
        register(RsButtonFactory(), "RsButton")
        register(NanoMonitorFactory(), "NanoMonitor")

        setSmallFontStyle(ControlPlacement(DefaultFont.fontFamily, getSmallScreenInset()))
        setMediumFontStyle(ControlPlacement(DefaultFont.fontFamily, getBigScreenInset()))

        // create background
        val atlas = checkNotNull(uiManager.stage.getTextureAtlas())
        val texture = checkNotNull(atlas.getTextureRegion("round-rect"))
        // Center rectangle passed with the round-rect texture, scaled like all other sizes.
        val center = Rect2(16f * scale, 16f * scale, 14f * scale, 14f * scale)

        background = RoundRectBackground(texture, center)
    }

    override fun reset() {
    }

    /**
     * NanoMonitor is passed here as well, so it is an RsButton; this sets the medium font,
     * overriding any font set earlier.
     */
    private fun applyStyle(b: RsButton) {
        with(b) {
            setPaddingTop(4f * scale)
            setPaddingBottom(4f * scale)
            setPaddingLeft(8f * scale)
            setPaddingRight(8f * scale)
            setGap(6 * scale)
            setMinWidth(42f * scale)
            setMinHeight(42f * scale)

            setFontStyle(getMediumFontStyle())
            setAlphaKey("alpha")
            setColorKey("color")
        }
    }

    /**
     * Tablets and large screens get 21 scaled units, other devices 18, converted to whole pixels.
     */
    private fun getBigScreenInset(): Int {
        val device = Device
        return if (device.isTablet() || device.isLargeScreen()) {
            DimensionUtils.toPx(21 * scale)
        } else DimensionUtils.toPx(18 * scale)
    }

    /**
     * Phones get 15 scaled units, other devices 17.
     */
    private fun getSmallScreenInset(): Int {
        val device = Device
        return if (device.isPhone()) {
            DimensionUtils.toPx(15 * scale)
        } else DimensionUtils.toPx(17 * scale)
    }

    private inner class RsButtonFactory : ControlHandler() {

        override fun handle(c: Control) {
            val b = c as RsButton
            // Set before applyStyle, which then replaces it with the medium font.
            b.setFontStyle(getSmallFontStyle())
            applyStyle(b)
            val skin = NineSliceSkin(background)
            val skinContainer = SkinContainer(skin)
            skinContainer.setName("skin")
            skinContainer.defaultColor = 0x4876A5
            skinContainer.defaultAlpha = 0.8f
            // Only buttons get a pressed alpha of 0.4; the monitor keeps the default.
            skinContainer.setPressedAlpha(0.4f)
            b.setDefaultSkin(skinContainer)
        }
    }

    private inner class NanoMonitorFactory : ControlHandler() {

        override fun handle(c: Control) {
            val b = c as NanoMonitor
            applyStyle(b)
            val skin = NineSliceSkin(background)
            val skinContainer = SkinContainer(skin)
            skinContainer.setName("skin")
            skinContainer.defaultColor = 0x4876A5
            skinContainer.defaultAlpha = 0.8f
            b.setDefaultSkin(skinContainer)
            // Set after applyStyle, so the monitor ends with the small font.
            b.setFontStyle(getSmallFontStyle())
        }
    }
}
