package time.units

/** Names of display objects, animations and sounds: their hashes and numbered forms. */
object AnimationNames {
    /** The hash display objects keep of their name, so lookups by name compare integers. */
    fun hash(name: String): Int = name.hashCode()

    /** A 1-based frame or variant index written with at least two digits: 1 gives "01", 12 gives "12". */
    fun formatIndex(index: Int): String = index.toString().padStart(2, '0')
}
