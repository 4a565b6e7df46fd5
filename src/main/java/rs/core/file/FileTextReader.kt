package rs.core.file

import app.system.SystemContext
import java.io.File

/** Reads a whole text file: a path of this device, or "assets://..." from the program's assets. */
object FileTextReader {
    /** The text, or null when the file cannot be read. */
    fun readText(path: String): String? = try {
        if (path.startsWith("assets://")) {
            SystemContext.requireInstance().appContext.assets.open(path.substring("assets://".length))
                .bufferedReader().use { it.readText() }
        } else {
            val file = File(path)
            if (file.exists()) file.readText() else null
        }
    } catch (e: java.io.IOException) {
        null
    }
}
