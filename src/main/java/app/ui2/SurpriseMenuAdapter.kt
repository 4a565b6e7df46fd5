package app.ui2

import android.content.Context
import android.widget.ArrayAdapter
import app.host.SurpriseMenuData

/** The surprise menu's list: one text row per item, its label. */
class SurpriseMenuAdapter(context: Context, items: List<SurpriseMenuData.Item>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items.map { it.label })
