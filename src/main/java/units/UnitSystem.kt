package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/**
 * A unit system: the unit chosen for each measured aspect ("temperature", "wind_speed", ...).
 * The "custom" system reads and writes its units from options.json.
 */
class UnitSystem(private val id: String, units: Map<String, String>) {
    private val units = LinkedHashMap(units)

    fun getId(): String = id

    fun getUnit(aspect: String): String? = units[aspect]

    /** Whether the temperature unit's own text carries the degree sign. */
    fun isDegreeSignIncluded(): Boolean = getUnit("temperature")?.startsWith("°") == true

    fun readJson(json: JsonObject) {
        for (key in json.keys) {
            JsonHelper.getString(json, key)?.let { units[key] = it }
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        for ((key, value) in units) JsonHelper.putString(parent, key, value)
    }

    /** Applies changed units: listeners of [UnitSystems.onChange] hear of it when this is the selected system. */
    fun update() {
        if (UnitSystems.getSelected() === this) UnitSystems.onChange.dispatch(this)
    }
}
