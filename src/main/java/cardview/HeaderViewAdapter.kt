package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cardui.R

/** The holder of the card's header row; binding tells the listener, which fills the row. */
class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun interface Listener {
        fun onBound(view: View)
    }
}

/** The first row of the card's list: the header (landscape_card_header). */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_header, parent, false))

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) = listener.onBound(holder.itemView)

    /** Binds the header again. */
    fun refresh() = notifyItemChanged(0)

    companion object {
        private const val HEADER_ID = -1L
    }
}
