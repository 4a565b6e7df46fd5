package rs.lib.mp.ad

import i18n.Localizer
import rs.core.RsError

/**
 * @param errorCode error code of the failed load, -1 if not given
 */
class AdLoadError(val errorCode: Int = -1) : RsError("error", Localizer.translate("Error")) {
}
