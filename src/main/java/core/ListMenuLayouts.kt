package core

import yo.app.R

/** Layouts of the list menu dialog: the dialog's list and one row. */
object ListMenuLayouts {
    val dialog = R.layout.list_menu_dialog
    val item = R.layout.list_menu_item
}
