package yo.lib.mp.model.landscape

import yo.lib.mp.model.LandscapeManager

/** The random landscape on Android: picked among the landscapes built into the program. */
class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override val candidateIds: List<String>
        get() = NativeLandscapeIds.IDS
}
