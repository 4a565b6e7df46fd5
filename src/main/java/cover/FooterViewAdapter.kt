/*
 * Shows zero or one footer row, driven by a SubmitStatus: DEFAULT shows no row, while PROGRESS and
 * ERROR each show one. The status ordinal serves as the view type, and onCreateViewHolder maps it
 * back to choose a layout. setState refreshes the whole list. The error message and retry listener
 * are only stored, with no notify, and reach a RetryViewHolder when it is created and on each
 * bind, so they appear on the next bind after a state change.
 */
package cover

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewutils.ViewUtils
import state.SubmitStatus
import rs.core.d
import zg.LayoutIds

class FooterViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var state: SubmitStatus = SubmitStatus.DEFAULT
    private var retryListener: RetryViewHolder.OnRetryListener? = null
    private var errorMessage: String? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FooterViewHolder {
        d("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        return when (SubmitStatus.fromOrdinal(viewType)) {
            SubmitStatus.PROGRESS -> {
                val view = ViewUtils.layoutInflaterOf(parent).inflate(LayoutIds.footer_progress, parent, false)
                TileOverlayController(view)
            }
            SubmitStatus.ERROR -> {
                val itemView = ViewUtils.layoutInflaterOf(parent).inflate(LayoutIds.footer_error, parent, false)
                // The holder takes the message and listener now and again at each bind, so a
                // reused holder shows the latest error.
                RetryViewHolder(itemView, errorMessage, retryListener)
            }
            else -> {
                // Any status other than PROGRESS or ERROR that reaches this point throws.
                throw IllegalArgumentException("Not implemented")
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        bindFooter(holder as FooterViewHolder, position)
    }

    fun bindFooter(holder: FooterViewHolder, position: Int) {
        // Refreshes a reused error holder with the current message and listener before binding.
        if (holder is RetryViewHolder) { holder.message = errorMessage; holder.retryListener = retryListener }
        holder.bind()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return state.ordinal
    }

    override fun getItemCount(): Int {
        // For example, DEFAULT gives 0 rows and PROGRESS gives 1.
        return if (state === SubmitStatus.DEFAULT) 0 else 1
    }

    fun setState(value: SubmitStatus) {
        state = value
        // A full refresh is used because both the row count (0 or 1) and the view type can change
        // together.
        notifyDataSetChanged()
    }

    fun setRetryListener(listener: RetryViewHolder.OnRetryListener?) {
        retryListener = listener
    }

    fun setErrorMessage(message: String?) {
        errorMessage = message
    }

    /**
     * Adapts a FooterViewHolder.Listener so that a retry click calls onLoadMoreClick.
     */
    fun setListener(listener: FooterViewHolder.Listener) = setRetryListener { listener.onLoadMoreClick() }

    fun setLoadingStatus(status: SubmitStatus) = setState(status)
}
