package timeline

import app.indicators.TimeLabel
import app.momentview.AbstractMomentView
import moment.MomentModel
import rs.lib.mp.pixi.RenderStage
import scene.actors.LabelText
import scene.actors.TextFieldFactory

/**
 * The tablet's full moment view in the inspector folder: a text line over the moment's time label.
 */
class MomentView(momentModel: MomentModel) : AbstractMomentView(momentModel) {
    @JvmField
    var isEditable = false
    private val contentText: LabelText by lazy {
        TextFieldFactory.create(checkNotNull(RenderStage.current()).touchSystem.requireScreen().smallFontStyle)
    }
    private val overlay: TimeLabel by lazy { TimeLabel(momentModel.moment) }

    override fun createContentModel(): LabelText = contentText

    override fun createOverlayModel(): TimeLabel = overlay

    override fun onModelChanged() {
        invalidate()
    }

    override fun layoutContent() {
        invalidate()
    }

    override fun doInit() {
        content = contentText
        super.doInit()
    }
}
