package yo.lib.mp.model.landscape

import yo.lib.mp.model.LandscapeManager

/** The random landscape choice of the Android host. */
class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager)
