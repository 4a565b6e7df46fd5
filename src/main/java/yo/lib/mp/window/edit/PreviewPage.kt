package yo.lib.mp.window.edit

import i18n.Localizer

/** Shows the edited landscape as it will look, on the GL screen. */
class PreviewPage : GlPage(Localizer.translate("Preview"))
