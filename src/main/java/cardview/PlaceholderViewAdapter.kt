/*
 * Pads the card's list with blank full-width rows whose count the owner sets; setCount tells the
 * list only about the rows added or removed at the end.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cardui.R

/** Empty rows that pad the card's list until its comments arrive. */
class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    fun setCount(value: Int) {
        val old = count
        count = value
        // Going from 5 to 3 removes positions 3 and 4; going from 3 to 5 inserts at 3 and 4; an
        // equal count notifies nothing.
        if (value < old) notifyItemRangeRemoved(value, old - value) else if (value > old) notifyItemRangeInserted(old, value - old)
    }

    override fun getItemCount(): Int = count

    /**
     * Ids run -2, -3 and so on, so none equals the header's -1.
     */
    override fun getItemId(position: Int): Long = FIRST_ID - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(-1, parent.resources.getDimensionPixelSize(R.dimen.comment_placeholder_height))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    companion object {
        private const val FIRST_ID = -2L
    }
}
