package landscape.effects

import app.season.landscape.SeasonalLandscapePart
import scene.UpdateDelta

/** The far village of the valley: its window "lights" show in the dark. */
class VillageItem(path: String) : SeasonalLandscapePart(path, 1500f) {
    override fun onAttach() {
        super.onAttach()
        updateLights()
    }

    override fun onUpdate(delta: UpdateDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.light) updateLights()
    }

    private fun updateLights() {
        getContainer().getChildByNameOrNull("lights")?.isVisible = context.appearance.isDark()
    }
}
