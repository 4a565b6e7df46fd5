/*
 * Base of the options tree. Each group reads and writes its own fields through doReadJson and
 * doWriteJson, and nests its children's JSON under their names. Setters call invalidateOnChange,
 * which asks YoModel.options to validate and save only when a value really changed and the group
 * is not being read from JSON.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel
import rs.core.json.JsonHelper
import app.thread.Clock
import kotlin.reflect.KProperty

abstract class OptionsGroup(val name: String) {
    private val children = ArrayList<OptionsGroup>()
    private var isReading = false
    fun addChild(child: OptionsGroup) {
        children.add(child)
    }

    fun invalidate() {
        if (!isReading) YoModel.options.validateChanges()
    }

    fun readJson(json: JsonObject?) {
        // isReading blocks invalidate while this group's own fields are assigned from JSON.
        // Children are read after the flag is cleared, and each one guards itself with its own
        // flag.
        isReading = true
        doReadJson(json)
        isReading = false
        for (child in children) {
            val childJson = JsonHelper.getObjectAtPath(json, child.name)
            child.readJson(childJson)
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Clock.mainThread.checkThread()
        doWriteJson(parent)
        // Children that share a name write into one map, and a child that writes nothing adds no
        // key, so no empty objects appear. For example, a child group with no fields produces no
        // entry under its name.
        val childMap = LinkedHashMap<String, MutableMap<String, JsonElement>>()
        for (child in children) {
            var g = childMap.get(child.name)
            if (g == null) {
                g = LinkedHashMap()
                childMap.put(child.name, g)
            }
            child.writeJson(g)
        }
        for (key in childMap.keys) {
            val g = childMap.get(key) ?: continue
            if (g.isEmpty()) continue
            JsonHelper.putObject(parent, key, JsonObject(g))
        }
    }

    protected open fun doReadJson(json: JsonObject?) {}
    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {}

    /**
     * Its parameter list matches the Delegates.observable callback, so it can serve as one. The
     * property argument is ignored.
     */
    protected fun <T> invalidateOnChange(@Suppress("UNUSED_PARAMETER") property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue != oldValue) invalidate()
    }

    protected fun <T> invalidateOnChange(oldValue: T, newValue: T) {
        if (newValue != oldValue) invalidate()
    }
}
