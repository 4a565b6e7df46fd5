package village

import app.landscape2.LandscapePart
import scene.UpdateDelta

/**
 * The snow lying over the village arena, shown in winter only.
 */
class WinterSnowLayer : LandscapePart("snow_layer") {
    override fun onAttach() {
        updateSeason()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.season) updateSeason()
    }

    private fun updateSeason() {
        getContainer().isVisible = context.seasonId == "winter"
    }
}
