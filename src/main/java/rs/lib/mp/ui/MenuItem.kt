package rs.lib.mp.ui

/**
 * An entry of a list menu: the label shown and the id reported when it is chosen.
 */
class MenuItem(val label: String, val id: String) {
    // List adapters show an item's toString.
    override fun toString(): String = label
}
