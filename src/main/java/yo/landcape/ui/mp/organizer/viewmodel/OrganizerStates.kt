package yo.landcape.ui.mp.organizer.viewmodel

import state.DialogState
import state.LandscapeViewItem

/** A landscape of a category, as the organizer's rows show it. */
typealias CategoryItem = LandscapeViewItem

/** A category of the organizer with its landscapes. */
typealias CategoryItemEntry = state.CategoryViewItem

/** A category whose items changed; a silent change redraws nothing. */
class CategoryItemState(val categoryId: String, val isSilent: Boolean = false)

/** Where the list is to scroll: the category and the item in it, selecting the row or not. */
class ScrollState(val categoryId: String, val itemIndex: Int, val shouldSelect: Boolean)

/** The prompt to unlock a locked landscape ([info]) with the full version. */
class UnlockDialogState(val info: LandscapeViewItem) : DialogState() {
    init {
        isOpen = true
    }
}

/** What the organizer opens with: the landscape to show first, null for the current one. */
class OrganizerState(val landscapeId: String?)
