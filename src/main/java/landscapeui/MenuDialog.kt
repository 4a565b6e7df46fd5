package landscapeui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import commonui.MenuItemModel

/** A menu list: one row per item, its emoji before its label. */
class MenuItemAdapter(context: Context, items: List<MenuItemModel>) :
    ArrayAdapter<MenuItemModel>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val item = getItem(position)
        view.text = listOfNotNull(item?.emoji, item?.label).joinToString(" ")
        return view
    }
}

/** A dialog with a menu list; a tap picks the item's index and closes it. */
object MenuDialog {
    fun create(context: Context, adapter: MenuItemAdapter, onSelect: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(context).setAdapter(adapter) { _, i -> onSelect(i) }.create()
}
