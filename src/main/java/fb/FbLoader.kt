package fb

import platform.Locator

/** Makes the task that reads a .bin structure file of the given type ("FbDisplayObject", "FbTextureAtlas"). */
object FbLoader {
    fun createTask(locator: Locator, type: String): BinLoadTask = BinLoadTask(locator, type)
}
