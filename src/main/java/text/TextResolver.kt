package text

/** Resolves the texts a landscape shows; [DEFAULT] shows them as written. */
open class TextResolver {
    companion object {
        @JvmField
        val DEFAULT = TextResolver()
    }
}
