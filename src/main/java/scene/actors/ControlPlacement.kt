package scene.actors

/**
 * A plain class, so caches keyed by it compare by instance identity.
 */
class ControlPlacement(val fontName: String, val fontSize: Int) {
    var locale: String? = null
    var name: String? = null

    companion object

    /** A placement holds no resources of its own; callers hand it back after building a label. */
    fun release() {
    }

    @JvmName("fontSizeValue")
    fun getFontSize(): Int = fontSize

    /** The font size the style's texts are scaled against. */
    val baseScale: Int get() = fontSize
}
