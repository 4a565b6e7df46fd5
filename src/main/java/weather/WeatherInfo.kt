package weather

import app.indicators.TimeLabel
import app.momentview.AbstractMomentView
import moment.MomentModel
import rs.lib.mp.pixi.DisplayObject
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory

/**
 * The phone's full moment view in the inspector folder: a text line over the moment's time label.
 * Styled as "PhoneInspector" by the screen's skin registry, which sets the font styles, the text
 * colour and, for the "background" variant, the background before init.
 */
class WeatherInfo(momentModel: MomentModel) : AbstractMomentView(momentModel) {
    override val styleName: String = "PhoneInspector"

    lateinit var titleFontStyle: ControlPlacement
    lateinit var subtitleFontStyle: ControlPlacement
    lateinit var temperatureFontStyle: ControlPlacement
    lateinit var dateFontStyle: ControlPlacement
    var textColor = 0xffffff
    var background: DisplayObject? = null

    private val contentText: LabelText by lazy { TextFieldFactory.create(temperatureFontStyle) }
    private val timeLabel: TimeLabel by lazy { TimeLabel(momentModel.moment) }

    override fun createContentModel(): LabelText = contentText

    override fun createOverlayModel(): TimeLabel = timeLabel

    override fun onModelChanged() {
        invalidate()
    }

    override fun layoutContent() {
        invalidate()
    }

    override fun doInit() {
        contentText.multColor = textColor
        content = contentText
        super.doInit()
        background?.let { addChildAt(it, 0) }
    }
}
