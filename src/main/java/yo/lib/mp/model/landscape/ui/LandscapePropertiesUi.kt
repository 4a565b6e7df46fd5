package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray

/** The "propertiesUi" list of a landscape manifest: the landscape's own settings controls. */
class LandscapePropertiesUi {
    var items: JsonArray = JsonArray(emptyList())

    fun readJson(array: JsonArray) {
        items = array
    }
}
