package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray

/** The "surpriseMenuUi" list of a landscape manifest: the items of the landscape's surprise menu. */
class LandscapeSurpriseMenuUi {
    var items: JsonArray = JsonArray(emptyList())

    fun readJson(array: JsonArray) {
        items = array
    }
}
