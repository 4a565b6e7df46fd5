package platform

/** Where a file of the program's data is found; it reads the file's bytes. */
interface Locator {
    fun readBytes(): ByteArray
}
