/*
 * Shows a moment's text over its time label, each built lazily on first request. Model and content
 * changes only invalidate. The skin swap and the compact flag invalidate only on a real change,
 * and doInit sets content before the base init runs.
 */
package weather

import app.indicators.TimeLabel
import app.momentview.AbstractMomentView
import moment.MomentModel
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import scene.actors.LabelText
import scene.actors.TextFieldFactory

/**
 * The weather info line of the info flow: the moment's text over its time label. onMenuAction
 * carries a settings id; onError fires after loadError is set. Styled as "WeatherStatePanel".
 */
class WeatherInfoView(momentModel: MomentModel) : AbstractMomentView(momentModel) {
    override val styleName: String = "WeatherStatePanel"

    val onMenuAction = Signal<String>()
    val onError = EventSignal()
    var loadError: RsError? = null
    var canRefresh = true
    private var isCompact = false
    private var skin: DisplayObject? = null

    private val contentText: LabelText by lazy {
        // checkNotNull throws if no render stage is current when the text is first built.
        TextFieldFactory.create(checkNotNull(RenderStage.current()).touchSystem.requireScreen().smallFontStyle)
    }
    private val timeLabel: TimeLabel by lazy { TimeLabel(momentModel.moment) }

    override fun createContentModel(): LabelText = contentText

    override fun createOverlayModel(): TimeLabel = timeLabel

    override fun onModelChanged() {
        invalidate()
    }

    override fun layoutContent() {
        invalidate()
    }

    public override fun updateLayout() {
        super.updateLayout()
    }

    /** The skin is drawn beneath the content. */
    fun applySkin(skin: DisplayObject?) {
        val old = this.skin
        // An identity check, so reapplying the same skin neither re-adds it nor invalidates.
        if (old === skin) return
        // The old skin is removed only while this view still parents it, so one moved elsewhere
        // stays there.
        if (old != null && old.parent === this) removeChild(old)
        this.skin = skin
        if (skin != null) addChildAt(skin, 0)
        invalidate()
    }

    fun setCompactMode(compact: Boolean) {
        if (isCompact == compact) return
        isCompact = compact
        invalidate()
    }

    override fun doInit() {
        // Set first so the base init runs with the text field in place.
        content = contentText
        super.doInit()
    }
}
