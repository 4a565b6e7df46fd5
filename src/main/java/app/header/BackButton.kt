/*
 * A header button that shows a platform-specific back arrow and, when pressed, hands the press to
 * its screen window's back handling.
 */
package app.header

import app.hud.RsButton
import app.screen.BaseScreen
import device.Device
import weather2.WeatherStage

class BackButton(private val view: BaseScreen) : RsButton() {
    init {
        isInteractive = true
        setMotionAllowed(true)
        val iconName = if (Device.isIos()) "ic_arrow_back_ios" else "ic_arrow_back"
        pendingTextSkin = WeatherStage.instance.requireTexturePool().getRequiredImage(iconName)
    }

    override fun onPressed() {
        view.window.onBackPressed()
    }
}
