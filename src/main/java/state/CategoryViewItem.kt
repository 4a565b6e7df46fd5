package state

/** A category of the organizer: its landscapes and how it is shown (new, premium, highlighted, its actions). */
class CategoryViewItem(val id: String, val title: String) {
    var items: MutableList<LandscapeViewItem> = ArrayList()
    var isServer = false
    var isPremium = false
    var isNew = false
    /** How long ago a new category appeared, ms. */
    var age = 0L
    var isHighlighted = false
    /** The category offers adding a landscape (from a photo). */
    var addEnabled = false
    /** The category offers restoring landscapes. */
    var restoreEnabled = false
}

/** The category as its actions view binds it. */
typealias CategoryItem = CategoryViewItem
