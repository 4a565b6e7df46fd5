/*
 * Compares two ItemList snapshots for RecyclerView's DiffUtil. Sizes come from each list's items,
 * and a version mismatch makes every pair differ, so a version change redraws every row.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import state.ItemList

class LandscapeDiffCallback(
    private val old: ItemList,
    private val new: ItemList
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return old.items.size
    }

    override fun getNewListSize(): Int {
        return new.items.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (old.version != new.version) {
            return false
        }
        val oldItem = old.items[oldItemPosition]
        val newItem = new.items[newItemPosition]
        // Identity needs both name and id to match, while areContentsTheSame uses full item
        // equality.
        return oldItem.name == newItem.name && oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (old.version != new.version) {
            return false
        }
        val oldItem = old.items[oldItemPosition]
        val newItem = new.items[newItemPosition]
        return oldItem == newItem
    }
}
