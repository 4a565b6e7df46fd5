package state

/** A versioned list of named items, as a list adapter diffs it (LandscapeDiffCallback). */
class ItemList(val version: Int, val items: List<Item>) {
    /** One entry; equal when id and name are equal. */
    data class Item(val id: String, val name: String)
}
