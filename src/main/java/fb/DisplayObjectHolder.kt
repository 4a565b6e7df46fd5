package fb

/** Display-object data kept on a built display object, so children can later be added by name in tree order. */
class DisplayObjectHolder(val dobTree: DisplayObjectData) {
    /** The child node of that name, or null. */
    fun getDobByKey(key: String): DisplayObjectData? {
        for (i in 0 until dobTree.childCount) {
            val child = dobTree.getChild(i)
            if (child.name == key) return child
        }
        return null
    }

    /** The child node named [name], or null. */
    fun findDisplayData(name: String): DisplayObjectData? = getDobByKey(name)

    /** The data holds nothing to release. */
    fun dispose() {}
}
