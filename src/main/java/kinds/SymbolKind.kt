package kinds

/** The kinds a street symbol comes in. */
object SymbolKind {
    @JvmField
    val CARRIAGE = arrayOf("pram", "stroller")
}
