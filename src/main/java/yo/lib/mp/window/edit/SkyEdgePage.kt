package yo.lib.mp.window.edit

import i18n.Localizer

/** The wizard step for the edge between the sky and the land, shown on the GL screen. */
class SkyEdgePage : GlPage(Localizer.translate("Sky Edge"))
