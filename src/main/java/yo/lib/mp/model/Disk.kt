package yo.lib.mp.model

import app.system.SystemContext
import java.io.File

/** The program's folders in its own files, by number: 1 the user's landscapes, 4 the imported ones, 6 the authored ones. */
object Disk {
    const val LANDSCAPES = 1
    const val IMPORTED = 4
    const val AUTHOR = 6

    fun getStorageDirPath(type: Int): String {
        val name = when (type) {
            LANDSCAPES -> "landscapes"
            IMPORTED -> "imported"
            AUTHOR -> "author"
            else -> throw IllegalArgumentException("unknown storage dir type $type")
        }
        return File(SystemContext.requireInstance().appContext.filesDir, name).absolutePath
    }
}
