package core

import yo.app.R

/** View ids of the list menu dialog (layouts list_menu_dialog and list_menu_item). */
object ListMenuIds {
    val list = R.id.list
    val text = R.id.text
}
