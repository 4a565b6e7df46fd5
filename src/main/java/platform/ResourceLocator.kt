package platform

import app.system.SystemContext

/** A file among the application's assets, by its path there ("xxhdpi/ui.png"), or a file of the device by its absolute path. */
class ResourceLocator(val path: String) : Locator {
    override fun readBytes(): ByteArray =
        if (path.startsWith("/")) java.io.File(path).readBytes()
        else SystemContext.requireInstance().appContext.assets.open(path).use { it.readBytes() }

    override fun toString(): String = path
}
