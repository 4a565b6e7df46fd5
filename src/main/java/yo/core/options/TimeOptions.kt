package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Time settings kept in the options: the debug shift of the program's clock, ms. */
object TimeOptions : OptionsGroup("time") {
    private var debugTimeShift = 0L

    fun getDebugTimeShift(): Long = debugTimeShift

    override fun doReadJson(json: JsonObject?) {
        debugTimeShift = JsonHelper.getLongOrDefault(json, "debugTimeShift", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putLongIfChanged(parent, "debugTimeShift", debugTimeShift, 0L)
    }
}
