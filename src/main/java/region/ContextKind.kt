package region

import id.CultureController

/** Kind of the landscape's region as the characters' clothes see it: american, russian or restricted. */
enum class ContextKind {
    AMERICAN, RUSSIAN, RESTRICTED;

    fun isAmerican(): Boolean = this == AMERICAN

    companion object {
        fun getRestricted(): ContextKind = RESTRICTED

        /** The kind of a place of the given culture: western places are american. */
        fun of(culture: CultureController): ContextKind = if (culture.isWestern) AMERICAN else RUSSIAN
    }
}
