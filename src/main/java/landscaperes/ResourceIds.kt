package landscaperes

import yo.app.R

/** Layouts of the landscape organizer. */
object LayoutIds {
    val categoryActions: Int get() = R.layout.category_actions
}

/** Views of the organizer's category actions (category_actions). */
object ViewIds {
    val add: Int get() = R.id.add
    val find: Int get() = R.id.find
    val edit: Int get() = R.id.edit
    val categoryButtonsDivider: Int get() = R.id.categoryButtonsDivider
}

/** Icons of the organizer. */
object IconIds {
    val add: Int get() = R.drawable.ic_add
}
