package graphics

/** Options a texture is loaded with: the index of the first row (y offset) the atlas frames start at. */
class MarkerOptions(private val index: Int) {
    fun index(): Int = index
}
