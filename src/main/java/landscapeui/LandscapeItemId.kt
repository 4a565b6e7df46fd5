package landscapeui

/** A landscape as the card's arguments name it ("item"): its id, in a serialized form. */
class LandscapeItemId(val landscapeId: String) {
    fun serialize(): String = landscapeId

    companion object {
        fun fromId(id: String): LandscapeItemId = LandscapeItemId(id)

        fun parse(serialized: String): LandscapeItemId = LandscapeItemId(serialized)
    }
}
