package app.indicators

import app.hud.Control
import scene.actors.ControlPlacement
import geometry.Point2
import rs.core.event.Signal
import rs.lib.mp.pixi.PointerEvent
import scene.actors.LabelText
import scene.actors.TextFieldFactory

/**
 * A horizontal value slider shown as one text line, the label followed by the formatted value;
 * a touch or drag across its width picks the value between minValue and maxValue.
 */
open class Slider : Control() {
    var minValue = 0f
    var maxValue = 1f
    val onChange = Signal<Slider>()
    private var formatter = Formatter()
    private var label = ""
    private var textField: LabelText? = null

    var value = 0f
        set(v) {
            val clamped = v.coerceIn(minValue, maxValue)
            if (field == clamped) return
            field = clamped
            updateText()
            onChange.dispatch(this)
        }

    private val motionListener: (PointerEvent) -> Unit = { e ->
        // 0 down, 2 move
        if ((e.action == 0 || e.action == 2) && width > 0) {
            value = minValue + globalToLocal(Point2(e.localX, e.localY)).x.coerceIn(0f, width) / width * (maxValue - minValue)
        }
    }

    fun setFormatter(formatter: Formatter) {
        this.formatter = formatter
        updateText()
    }

    fun setLabel(label: String) {
        this.label = label
        updateText()
    }

    /** Style of the value text; the screen's small font when null. Read when the text is created. */
    private var textStyle: ControlPlacement? = null

    fun setTextStyle(style: ControlPlacement) {
        textStyle = style
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (textField == null) {
            val field = TextFieldFactory.create(textStyle ?: checkNotNull(requireStage().touchSystem.rootScreen).smallFontStyle)
            addChild(field)
            textField = field
        }
        updateText()
        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    private fun updateText() {
        textField?.text = label + formatter.format(value)
    }

    open class Formatter {
        open fun format(value: Float): String = value.toString()
    }
}
