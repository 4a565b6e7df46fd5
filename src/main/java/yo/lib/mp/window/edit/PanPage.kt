package yo.lib.mp.window.edit

import i18n.Localizer

/** The wizard step where the landscape's default pan is chosen, shown on the GL screen. */
class PanPage : GlPage(Localizer.translate("Pan"))
