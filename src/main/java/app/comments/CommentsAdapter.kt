/*
 * Gives each comment list item a stable id from its stable key's hash.
 */
package app.comments

import app.events.CommentsAdapterItem
import adapter.ItemAdapter

class CommentsAdapter : ItemAdapter() {
    override fun getItemId(position: Int): Long {
        // Every item must be a CommentsAdapterItem, or this cast throws.
        val item = getItem(position) as CommentsAdapterItem
        return item.stableKey().hashCode().toLong()
    }

    init {
        setHasStableIds(true)
    }
}
