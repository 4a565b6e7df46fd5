package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list adapter of items that each make and bind their own row. */
open class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface Item {
        val viewType: Int

        fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

        fun bind(holder: RecyclerView.ViewHolder)
    }

    private var items: List<Item> = emptyList()

    /** Replaces the rows; only this adapter's rows are told to change, not a whole list it is part of. */
    fun setItems(list: List<Item>) {
        val removed = items.size
        items = list
        if (removed > 0) notifyItemRangeRemoved(0, removed)
        if (list.isNotEmpty()) notifyItemRangeInserted(0, list.size)
    }

    fun getItem(position: Int): Item = items[position]

    fun item(i: Int): Item = items[i]

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        items.first { it.viewType == viewType }.createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = items[position].bind(holder)
}
