package platform

import app.system.SystemContext

/** A file among the application's assets, by its path there ("xxhdpi/ui.png"). */
class ResourceLocator(val path: String) : Locator {
    override fun readBytes(): ByteArray =
        SystemContext.requireInstance().appContext.assets.open(path).use { it.readBytes() }

    override fun toString(): String = path
}
