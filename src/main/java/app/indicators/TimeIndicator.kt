/*
 * Shows a TimeLabel inside a skinned container and sets its width from the density scale, the
 * clock format and the device class. doStageAdded lays it out. When DebugFlags.isDebug is set, it
 * also follows TimeFormat changes and posts a relayout through threadController. doStageRemoved
 * drops that subscription under the same flag.
 */
package app.indicators

import app.hud.DeviceType
import app.screen.BaseScreen
import debug.DebugFlags
import device.Device
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.SkinnedContainer
import time.TimeFormat
import time.WeatherState
import kotlin.math.ceil

class TimeIndicator(private val view: BaseScreen, moment: WeatherState) : SkinnedContainer(TimeLabel(moment)) {

    var labelOverride: DisplayObjectContainer? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            scheduleSkinUpdate()
        }

    private var useLabelOverride: Boolean = false

    val timeLabel: TimeLabel
        get() {
            // The cast holds because the constructor passes a TimeLabel as content.
            return getContent() as TimeLabel
        }

    private fun updateLayout3() {
        val s = requireStage()
        val dpScale = s.touchSystem.scale
        var w = 100 * dpScale
        if (!TimeFormat.current().is24Hour) {
            w += 20 * dpScale
        }
        val scale = if (this.view.screenLayout != DeviceType.PHONE) {
            if (Device.isExtraLargeScreen) {
                1.5f
            } else {
                1.3f
            }
        } else {
            1.0f
        }
        // e.g. dpScale 1.75, 24-hour, non-phone, not extra large: 175 * 1.3 = 227.5, rounded up to
        // 228. A 12-hour format adds 35 before scaling. Height is passed as NaN.
        w *= scale
        w = ceil(w)
        setSize(w, Float.NaN)
    }

    override val styleName: String
        get() {
            return elementName
        }

    override fun doStageAdded() {
        super.doStageAdded()
        if (DebugFlags.isDebug) {
            TimeFormat.onChange.add(this.updateCallback)
        }
        this.updateLayout3()
    }

    override fun doStageRemoved() {
        // Must test the same flag as doStageAdded so that only a listener that was actually added
        // gets removed.
        if (DebugFlags.isDebug) {
            TimeFormat.onChange.remove(this.updateCallback)
        }
        super.doStageRemoved()
    }


    init {
        this.name = "timeIndicator"
        isInteractive = true
    }

    override fun chooseSkin(): DisplayObject? {
        val m = getDefaultSkin()
        return if (useLabelOverride) this.labelOverride else m
    }

    private val updateCallback: (Any?) -> Unit = { this.threadController.post { this.updateLayout3() } }

    private var elementName = "TimeIndicator"

    companion object {
    }
}
