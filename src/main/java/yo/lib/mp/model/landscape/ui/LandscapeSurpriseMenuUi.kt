package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The "surpriseMenuUi" list of a landscape manifest: the items of the landscape's surprise menu. */
class LandscapeSurpriseMenuUi {
    var items: JsonArray = JsonArray(emptyList())

    /** The items, each {"id", "label", "emoji"}. */
    val children: List<LandscapeSurpriseMenuItem>
        get() = items.filterIsInstance<JsonObject>().map { o ->
            fun text(key: String) = o[key]?.jsonPrimitive?.contentOrNull
            LandscapeSurpriseMenuItem(text("id") ?: "", text("label") ?: "", text("emoji"))
        }

    fun readJson(array: JsonArray) {
        items = array
    }
}

/** An item of a landscape's surprise menu: what it starts, its label and emoji. */
class LandscapeSurpriseMenuItem(val id: String, val label: String, val emoji: String?)
