package saf

import androidx.documentfile.provider.DocumentFile

/** Helpers for documents of the storage access framework. */
object SafUtils {
    /** The child of [dir] named [name], or null. */
    fun findChild(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)
}
