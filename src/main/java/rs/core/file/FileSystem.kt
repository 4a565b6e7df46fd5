package rs.core.file

import rs.core.task.RsTask

/** What file loads go through. */
object FileSystem {
    /**
     * A task that a download chain runs before its download, to hold it back; null when downloads
     * are not held back (nothing here holds them).
     */
    fun createTimeoutTask(): RsTask? = null
}
