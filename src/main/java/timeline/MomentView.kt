package timeline

import app.indicators.TimeLabel
import app.momentview.AbstractMomentView
import moment.MomentModel
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather.WeatherFormatter

/**
 * The tablet's full moment view in the inspector folder: the moment's temperature (the text that moves
 * between this view and the folder's mini view) over the moment's time label.
 * Styled as "ClassicInspector" by the screen's skin registry, which sets the font styles and, for
 * the "background" variant, the background before init.
 */
class MomentView(momentModel: MomentModel) : AbstractMomentView(momentModel) {
    override val styleName: String = "ClassicInspector"

    @JvmField
    var isEditable = false
    var background: DisplayObject? = null
    private lateinit var titleFontStyle: ControlPlacement
    private lateinit var labelFontStyle: ControlPlacement
    private lateinit var valueFontStyle: ControlPlacement

    private val contentText: LabelText by lazy { TextFieldFactory.create(valueFontStyle) }
    private val timeLabel: TimeLabel by lazy { TimeLabel(momentModel.moment) }
    private val momentListener = EventListener<DataEvent> { onModelChanged() }

    fun setTitleFontStyle(style: ControlPlacement) {
        titleFontStyle = style
    }

    fun setLabelFontStyle(style: ControlPlacement) {
        labelFontStyle = style
    }

    fun setValueFontStyle(style: ControlPlacement) {
        valueFontStyle = style
    }

    override fun createContentModel(): LabelText = contentText

    override fun createOverlayModel(): TimeLabel = timeLabel

    override fun onModelChanged() {
        contentText.text = WeatherFormatter.formatTemperature(momentModel.weather.temperature, false)
        invalidate()
    }

    override fun layoutContent() {
        invalidate()
    }

    override fun doInit() {
        content = contentText
        super.doInit()
        background?.let { addChildAt(it, 0) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.eventDispatcher.add(momentListener)
        onModelChanged()
    }

    override fun doStageRemoved() {
        momentModel.eventDispatcher.remove(momentListener)
        super.doStageRemoved()
    }
}
