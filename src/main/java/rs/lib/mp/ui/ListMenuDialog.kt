/*
 * Builds an AlertDialog at construction whose view holds a list of the given menu items. show()
 * displays that same dialog each time, a click reports the chosen MenuItem through onItemClick,
 * and dismissal reports through onDismissed.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import core.ListMenuIds
import core.ListMenuLayouts

class ListMenuDialog(private val items: ArrayList<MenuItem>, private val context: Context) : SitTask() {

    private val inflater: LayoutInflater
    private val view: View
    private val dialog: AlertDialog

    override fun show() {
        dialog.show()
    }

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(ListMenuLayouts.dialog, null)
        val listView = view.findViewById<ListView>(ListMenuIds.list)
        // The adapter gets a copied array, so later changes to items do not reach the list.
        val adapter = ListMenuAdapter(context, ListMenuLayouts.item, ListMenuIds.text, items.toTypedArray())

        listView.adapter = adapter

        // The handler does not close the dialog.
        listView.setOnItemClickListener { parent, view, position, id ->
            val adapter = listView.adapter
            // Cast holds because the adapter is built from items, which are all MenuItem.
            val item = adapter.getItem(position) as MenuItem
            onItemClick?.invoke(item)
        }


        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setOnDismissListener {
            onDismissed?.invoke(this)
        }
        dialog = checkNotNull(builder.create())
    }
}
