package yo.lib.mp.model.landscape

import yo.lib.mp.model.landscape.ui.LandscapeActionCategory

/** The actions of a landscape manifest, in categories; defaultCategoryId is shown first. */
class LandscapeActions {
    var defaultCategoryId: String = "main"
    var categories: Array<LandscapeActionCategory> = emptyArray()
}
