package cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Common base that lets footer adapters call bind without knowing the concrete holder type.
 */
abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()

    /** The footer's action: load more (again, after an error). */
    fun interface Listener {
        fun onLoadMoreClick()
    }
}
