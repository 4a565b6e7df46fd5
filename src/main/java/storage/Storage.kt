package storage

/** A storage place the user grants the program (a folder picked through the storage access framework). */
interface Storage {
    fun isInitialized(): Boolean
}
