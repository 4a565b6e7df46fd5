package landscape.organizer

/** A source of the organizer's list: it adds its items (categories) to the list, loading them first if needed. */
interface ItemRepository {
    fun composeItemList(list: MutableList<Any?>): MutableList<Any?>
}
