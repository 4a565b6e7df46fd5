/*
 * Saves and restores the selected unit system under "unitSystem", plus the full custom unit system
 * when "custom" is selected. Reading posts the selection to the main thread and subscribes to
 * UnitSystems.onChange, so later unit changes validate and save the options.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import rs.core.json.JsonHelper
import rs.core.severe
import app.thread.Clock
import units.UnitSystems

object UnitSystemOptions : OptionsGroup("unitSystem") {
    private val unitSystemListener = UnitSystemListener()

    private class UnitSystemListener : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }

    private fun applySelectedUnit(id: String?) {
        UnitSystems.select(id)
        UnitSystems.onChange.add(unitSystemListener)
    }

    override fun doReadJson(json: JsonObject?) {
        val sv = JsonHelper.getString(json, "selected")
        val s: String = sv ?: UnitSystems.getDefaultId()
        var v = UnitSystems.findById(s)
        var x = s
        // An unknown id, such as "foo", is logged and replaced by "us", which checkNotNull
        // requires to exist.
        if (v == null) {
            severe("Unexpected unit system, id=" + s)
            x = "us"
            v = checkNotNull(UnitSystems.findById(x))
        }
        // Custom data is read only when a JSON object was given. If "customUnitSystem" is missing,
        // that is logged and the unit system keeps its current values.
        if (x == "custom" && json != null) {
            val unitJson = JsonHelper.getObjectAtPath(json, "customUnitSystem")
            if (unitJson == null) {
                severe("customUnitSystem node missing")
            } else {
                v.readJson(unitJson)
                v.update()
            }
        }
        // select runs before the listener is added, so this selection itself does not invalidate
        // the options.
        Clock.mainThread.post { applySelectedUnit(x) }
    }


    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystems.getSelected()
        val unit = unitSystem.getId()
        JsonHelper.putString(parent, "selected", unit)
        // Only the custom system needs its full definition saved; the others are restored from
        // "selected" alone.
        if (unit == "custom") {
            val obj = LinkedHashMap<String, JsonElement>()
            parent.put("customUnitSystem", JsonObject(obj))
            unitSystem.writeJson(obj)
        }
    }

}
