package app.ui2

import android.content.Context
import android.widget.ArrayAdapter
import app.host.MenuViewModel

/** The overflow menu's list: one text row per item, its label. */
class OverflowMenuAdapter(context: Context, items: List<MenuViewModel.Item>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items.map { it.label ?: "" })
