/*
 * Shows the weather station's name on a transparent button with an antenna icon, and opens the
 * weather link's URL when the button is pressed. The button is built lazily, so the first of
 * onAttach, getView or refresh creates it. The press listener is added on attach and removed on
 * detach. refresh chooses the label text and enables pressing only when the link yields a URL.
 */
package app.weather.info

import app.hud.RsButton
import i18n.Localizer
import device.Device
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SubTextureImage
import app.thread.Clock
import weather.WeatherStore
import weather2.WeatherStage

class LocationButton : InfoWidget() {
    /**
     * Lazy, so createButton, which needs the context's stage, runs on first use and not in the
     * constructor.
     */
    private val button: Lazy<RsButton> = lazy { createButton(this) }
    private val locationListener: EventListener<RsButton>
    private var antenna: SubTextureImage? = null

    init {
        val locationListener = object : EventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                // A press does nothing unless the context is interactive. It also does nothing
                // when there is no link or the link returns no URL.
                if (context.isInteractive) {
                    val link = context.model.weather.link
                    if (link != null) {
                        val url = link.getUrl()
                        if (url != null) {
                            // The URL is opened in a task posted to the main thread clock, not
                            // directly inside the press handler.
                            Clock.getMainThread().post { Device.openUrl(url) }
                        }
                    }
                }
            }
        }
        this.locationListener = locationListener
    }

    override fun onAttach() {
        button.value.setFontStyle(context.getFontStyle())
        // onDetach removes this same listener instance, so attach and detach calls must stay
        // paired.
        button.value.onPress.add(locationListener)
    }

    override fun onDetach() {
        button.value.onPress.remove(locationListener)
    }

    override fun getView(): DisplayObject {
        return button.value
    }

    override fun refresh() {
        val model = context.model
        val location = model.weather
        val ws = model.location
        // getInfo() is force-unwrapped, so refresh throws if the location has no info.
        val weather = ws.getInfo()!!
        val info = weather.getStation()
        val forecast = location.stationId
        val link = location.link
        val forecastLink = link?.getUrl()
        // Pressing is enabled under the same condition the listener checks: a link exists and it
        // returns a non-null URL.
        button.value.setInteractive(forecastLink != null)
        val tx: String
        // The station's own name is used unless the weather hides station names. Otherwise the
        // store's name for stationId is used. If that branch yields null, the label falls back to
        // the translated "Unknown". For example, a hidden name with a stationId set shows the
        // store's name.
        tx = (if (info != null && !location.isStationNameHidden()) {
            info.getName()
        } else if (forecast != null) {
            WeatherStore.getStationName(forecast)
        } else {
            null
        }) ?: Localizer.translate("Unknown")
        button.value.getOrCreateLabel().setText(tx)
        // getAntenna returns the same cached image on every refresh.
        val skin = getAntenna()
        button.value.setPendingTextSkin(skin)
        button.value.validateNow()
    }

    companion object {
        private fun createButton(widget: LocationButton): RsButton {
            // The cast throws if the context's stage is not a WeatherStage.
            val stage = widget.context.requireStage() as WeatherStage
            val scale = stage.getUiManager().getDpiScale()
            var result = RsButton()
            result.setName("RsButtonTransparent")
            result.init()
            result.setMotionAllowed(true)
            result.setIconAlign(0)
            result.setAlphaKey("alpha")
            result.setColorKey("color")
            // Gap, padding and content height scale with DPI; at scale 2 the gap is 8 and the
            // content height is 100.
            result.setGap(4 * scale)
            result.setPadding(1 * scale)
            result.setMinHeight(0f)
            result.setMinWidth(0f)
            result.contentHeight = 50 * scale

            var result2 = result
            return result2
        }
    }

    private fun getAntenna(): SubTextureImage {
        var result = this.antenna
        // The antenna image is created from the icon atlas on the first call and cached in antenna
        // after that.
        if (result == null) {
            val stage = context.requireStage() as WeatherStage
            val image = stage.getIconAtlas().createImage("antenna")
            image.setMode(2)
            result = image
            this.antenna = result
        }
        return result
    }
}
