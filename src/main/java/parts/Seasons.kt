package parts

/** The season id is winter's. */
internal fun String?.isWinter(): Boolean = this == "winter"
