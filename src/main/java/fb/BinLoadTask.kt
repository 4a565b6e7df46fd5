package fb

import platform.Locator
import rs.core.RsError
import rs.core.task.CompositeTask

/**
 * Reads a .bin structure file found by a locator into [resource]: a [DisplayObjectData] tree for
 * type "FbDisplayObject", an [AtlasData] for "FbTextureAtlas". The files are JSON text (see
 * [DisplayObjectData.parse] and [AtlasData.parse]).
 */
class BinLoadTask(private val locator: Locator, private val type: String) : CompositeTask() {
    var resource: Any? = null
        private set

    init {
        name = "BinLoadTask, $type, $locator"
    }

    override fun doInit() {
        try {
            val text = locator.readBytes().toString(Charsets.UTF_8)
            resource = when (type) {
                "FbDisplayObject" -> DisplayObjectData.parse(text)
                "FbTextureAtlas" -> AtlasData.parse(text)
                else -> throw IllegalArgumentException("unknown type $type")
            }
        } catch (e: Exception) {
            errorFinish(e as? RsError ?: RsError("loadError", "Structure load failed, $locator", e.toString()))
        }
    }
}
