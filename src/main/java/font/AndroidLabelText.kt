package font

import rs.lib.mp.pixi.RenderStage
import scene.actors.ControlPlacement
import scene.actors.FontManager
import scene.actors.LabelText

/**
 * LabelText with glyphs from an [AndroidFontManager]; made without one, it uses the font manager
 * of the current thread's stage.
 */
class AndroidLabelText(fontManager: FontManager, style: ControlPlacement) : LabelText(fontManager, "", style) {

    constructor(style: ControlPlacement) : this(RenderStage.current().fontManager, style)
}
