/*
 * Turns screen metrics into a UI scale step. Phones and tablets under 8 inches get a value held
 * between 0.9 and 1.0 times density and limited by width and sky height, and other devices get a
 * size-based fallback. Both paths end in pickScale.
 */
package app.preload

import app.display.ScaleFactor
import app.hud.ScaleProvider
import device.Device
import debug.DebugFlags
import rs.core.p
import rs.lib.mp.pixi.DpiUtils
import yo.lib.mp.model.YoModel

class DpiScaleCalculator(private val win: AppWindow): ScaleProvider() {
    companion object {
        private val DEBUG = false

        fun isDebug(): Boolean {
            return DEBUG
        }
    }

    // Takes the first scale step that is above f, stopping at index 5 at most
    private fun pickScale(f: Float): ScaleFactor {
        // With hypothetical steps 1, 1.5 and 2, f=1.2 stops at index 1 and returns ratio 0.8. An
        // empty step list leaves index 0 and a ratio equal to f.
        val length = DpiUtils.scales().size
        var i = 0
        var scale = 1f
        while (i < length) {
            scale = DpiUtils.scales()[i]
            if (f < scale || i == 5) {
                break
            }
            i++
        }
        return ScaleFactor(i, f / scale)
    }

    private fun referenceHeightScale(): Float {
        val REF_HEIGHT = 1254.0f
        val largeSide = Device.largeSide()
        return largeSide / REF_HEIGHT
    }

    private fun widthScale(): Float {
        val REF_WIDTH = 360.0f
        val displayWidth = Device.screenWidth()
        return displayWidth / REF_WIDTH
    }

    private fun availableSkyHeight(): Float {
        p("topDp=${win.topInset / Device.density}, bottomDp=${win.bottomInset / Device.density}")
        // Despite its name, this sums the raw insets without dividing by density; only the log
        // line above converts them to dp.
        val topDp = (win.topInset + win.bottomInset).toFloat()
        val displayHeight = Device.screenHeight()
        val forecastOffsetFromSkyBottomFraction = 0.35f
        val forecastOffsetFromSkyTop = Device.screenWidth() * forecastOffsetFromSkyBottomFraction
        val bannerHeightPx = getBannerHeightPx()
        val expectedPhoneBannerHeightPx = bannerHeightPx
        val t = 0.45533153f
        val availableHeight = displayHeight - expectedPhoneBannerHeightPx - t * Device.screenWidth() - topDp - forecastOffsetFromSkyTop
        val demoLandscapeImageHeightForHorizon = 287 + 20f
        // Example: a 1080x2340 screen with no insets or banner gives 2340 - 491.76 - 378 =
        // 1470.24, and 1470.24 / 307 is about 4.79.
        return availableHeight / demoLandscapeImageHeightForHorizon
    }

    private fun getMaxScale(): ScaleFactor {
        val perfectSkyScale = availableSkyHeight()
        val max4ForecastTilesScale = widthScale()
        val dpiScale = Device.density
        val minUiScale = dpiScale * 0.9f
        // With density 3, width scale 3.0 and sky scale 4.79, the result is 3. A sky scale of 2.5
        // would be lifted to 2.7.
        val result = Math.max(minUiScale, Math.min(max4ForecastTilesScale, Math.min(perfectSkyScale, dpiScale)))
        p("dpiScale=$result, minUiScale=$minUiScale, perfectSkyScale=$perfectSkyScale, max4ForecastTilesScale=$max4ForecastTilesScale, MpSystem.density=${Device.density}, expectedPhoneBannerHeightPx=${getBannerHeightPx()}")
        return pickScale(result)
    }

    private fun getFallbackScale(): ScaleFactor {
        val dpiScale = Device.density
        val minSkyHeight = Device.smallSide() * 0.5f
        val fallingBackScale = Math.max(referenceHeightScale(), minSkyHeight / 419f)
        // Example: a tablet with a short side of 1600 at density 2 gets max(2, 800 / 419 = 1.91) =
        // 2.
        return pickScale(if (Device.isTablet()) Math.max(dpiScale, minSkyHeight / 419f) else fallingBackScale)
    }

    override fun getScale(): ScaleFactor {
        // With the debug flag on, a missing ScaleFactor.current fails fast before any scale is
        // computed.
        if (DebugFlags.checkDpi && ScaleFactor.current == null) {
            throw IllegalStateException("MpDebug.DPI must be set")
        }
        if (Device.isPhone() || (Device.isTablet() && Device.diagonalInches() < 8.0)) {
            return getMaxScale()
        }
        return getFallbackScale()
    }

    fun getBannerHeightPx(): Float {
        if (!YoModel.licenseManager.areAdsEnabled) {
            return 0.0f
        }
        // 2340 px at density 3 is 117 dp, so the banner is 90 dp, returned as 270 px; below 90 dp
        // the banner is 50 dp.
        val percent15HeightDp = Device.screenHeight() * 0.15f / Device.density
        p("percent15HeightDp=$percent15HeightDp, density=${Device.density}, displayHeight=${Device.screenHeight()}")
        return if (percent15HeightDp >= 90) Device.density * 90 else Device.density * 50
    }
}
