package rs.core.file

import java.io.File

object FileFinder {
    /** The first file named [name] under [dir] (at any depth), or null. */
    fun find(dir: File, name: String): File? = dir.walkTopDown().firstOrNull { it !== dir && it.name == name }
}
