package sheep

import app.landscape2.LandscapePart
import scene.UpdateDelta

/**
 * The sheep grazing behind the village; they stay in the fold in winter.
 */
class Sheep2 : LandscapePart("sheep") {
    override fun onAttach() {
        updateSeason()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.season) updateSeason()
    }

    private fun updateSeason() {
        getContainer().isVisible = context.seasonId != "winter"
    }
}
