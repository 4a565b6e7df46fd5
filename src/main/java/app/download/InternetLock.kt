package app.download

/** Keeps the program off the internet while locked: downloads fail at once and remote thumbnails are not fetched. */
object InternetLock {
    @Volatile
    @JvmField
    var locked = false

    fun isLocked(): Boolean = locked
}
