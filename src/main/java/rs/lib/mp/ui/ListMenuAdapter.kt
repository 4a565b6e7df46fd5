package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

/** A list menu's rows: each item's label (MenuItem.toString) in the text view of the given row layout. */
class ListMenuAdapter(context: Context, resource: Int, textViewResourceId: Int, items: Array<MenuItem>) :
    ArrayAdapter<MenuItem>(context, resource, textViewResourceId, items)
