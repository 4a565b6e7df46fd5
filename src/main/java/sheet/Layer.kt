package sheet

/** Drawing layers of water sheets. */
object Layer {
    const val RIVER = 1
    const val SEA = 2
}
