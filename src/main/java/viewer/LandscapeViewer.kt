package viewer

import yo.lib.mp.model.YoModel

/** The model that the landscape viewer shows. */
object LandscapeViewer {
    @JvmStatic
    fun geModel(): YoModel = YoModel
}
