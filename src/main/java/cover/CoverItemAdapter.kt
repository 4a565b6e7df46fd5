/*
 * Presents exactly one row backed by a single SitTask holder. The holder is inflated on the first
 * onCreateViewHolder call and returned on every later call. It is marked not recyclable, and its
 * bind runs once until requestRebind clears the flag and notifies the row.
 */
package cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewutils.ViewUtils
import vc.CoverLayoutIds

class CoverItemAdapter(private val viewHolderCallback: SitTask.Callback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var holder: SitTask? = null
    private var holderView: View? = null
    /**
     * While true, further onBindViewHolder calls skip holder.bind(); requestRebind is the only
     * place that resets it.
     */
    private var bound = false

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SitTask {
        // The single holder is created once and reused
        if (holderView == null) {
            val view = ViewUtils.layoutInflaterOf(parent)
                .inflate(CoverLayoutIds.cover_item, parent, false)
            holderView = view
            val newHolder = SitTask(view, viewHolderCallback)
            // Keeps RecyclerView from putting this holder into its shared pool, since the adapter
            // hands out this same instance again.
            newHolder.setIsRecyclable(false)
            holder = newHolder
        }

        return holder ?: error("Required value was null.")
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        bindHolder(holder as SitTask, position)
    }

    fun bindHolder(holder: SitTask, position: Int) {
        if (!bound) {
            bound = true
            holder.bind()
        }
    }

    fun requestRebind() {
        bound = false
        // A non-null payload lets the item animator reuse the attached single holder for the change.
        notifyItemChanged(0, Unit)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        recycleHolder(holder as SitTask)
    }

    fun recycleHolder(holder: SitTask) {
        // Clears the holder's item before the base recycle handling.
        holder.setItem(null)
        super.onViewRecycled(holder)
    }
}
