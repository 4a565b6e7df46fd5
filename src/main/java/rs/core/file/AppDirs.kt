package rs.core.file

import app.system.SystemContext

/** The folders this app keeps its files in: the private files folder, and the external one when the device has it. */
object AppDirs {
    fun primaryDir(): String = SystemContext.requireInstance().appContext.filesDir.absolutePath

    fun secondaryDir(): String? = SystemContext.requireInstance().appContext.getExternalFilesDir(null)?.absolutePath
}
