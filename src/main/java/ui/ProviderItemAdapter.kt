/*
 * Shows a list of ListItem rows in a RecyclerView: each item's type picks a widget, and binding
 * fills in text, check state and click handlers. Callers fill items, set the listeners, and call
 * selectItem to move the check mark. Feed and station rows are radio buttons, loading rows are
 * progress bars, error rows are a vertical layout holding a text and a retry button, and any other
 * type is a text view. onBindViewHolder branches on the view's class, so the type chosen at
 * creation decides how a row is bound.
 */
package ui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import settings.ErrorItem
import settings.HeaderItem
import settings.ListItem
import settings.WaveTask

/**
 * The weather provider list: section headers, the services and stations to pick from (a tap picks,
 * a long tap on a station shows it on the map), a loading row, an error row with its retry button
 * and a footer note. Positions are reported as the adapter's own.
 */
class ProviderItemAdapter : RecyclerView.Adapter<ProviderItemAdapter.Holder>() {
    /**
     * Rows in display order: index i here is adapter position i, and getItemViewType reads each
     * item's type.
     */
    val items = ArrayList<ListItem>()
    var onStationPositionClicked: ((Int) -> Unit)? = null
    private var onStationHeaderClicked: ((Int) -> Unit)? = null
    private var onItemSelected: ((ListItem) -> Unit)? = null
    private var onRefreshRequested: (() -> Unit)? = null
    private var onRetryRequested: ((Int) -> Unit)? = null
    private var onLicenseChanged: ((HeaderItem) -> Unit)? = null

    fun setOnStationHeaderClicked(listener: (Int) -> Unit) {
        onStationHeaderClicked = listener
    }

    fun setOnItemSelected(listener: (ListItem) -> Unit) {
        onItemSelected = listener
    }

    fun setOnRefreshRequested(listener: () -> Unit) {
        onRefreshRequested = listener
    }

    fun setOnRetryRequested(listener: (Int) -> Unit) {
        onRetryRequested = listener
    }

    fun setOnLicenseChanged(listener: (HeaderItem) -> Unit) {
        onLicenseChanged = listener
    }

    /**
     * Uses equals and returns -1 when the item is absent.
     */
    fun positionOf(item: ListItem): Int = items.indexOf(item)

    /** Shows [item] as the picked one. */
    fun selectItem(item: ListItem) {
        // Compares by identity, so only the given instance ends selected; if it is not in the
        // list, none is.
        for (it in items) it.isSelected = it === item
        // Every row is redrawn because any row's check state may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val view: View = when (viewType) {
            WaveTask.TYPE_FEED, WaveTask.TYPE_STATION -> RadioButton(context)
            WaveTask.TYPE_LOADING -> ProgressBar(context)
            WaveTask.TYPE_ERROR -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(TextView(context))
                addView(Button(context))
            }
            else -> TextView(context)
        }
        // 16 dp in pixels: at density 2.0 that is 32 px on the sides and 16 px at the top and
        // bottom.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        view.setPadding(pad, pad / 2, pad, pad / 2)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // RadioButton is a TextView subclass, so its branch must come before the TextView branch.
        when (view) {
            is RadioButton -> {
                view.text = if (item.summary == null) item.title else item.title + "\n" + item.summary
                view.isChecked = item.isSelected
                // The position is read at click time, so it stays correct after rows move.
                view.setOnClickListener { onStationPositionClicked?.invoke(holder.bindingAdapterPosition) }
                view.setOnLongClickListener {
                    if (item.type == WaveTask.TYPE_STATION) onStationHeaderClicked?.invoke(holder.bindingAdapterPosition)
                    // Returning true consumes the long tap only on station rows.
                    item.type == WaveTask.TYPE_STATION
                }
            }
            is LinearLayout -> {
                val error = item as ErrorItem
                (view.getChildAt(0) as TextView).text = error.errorText
                val retry = view.getChildAt(1) as Button
                retry.text = error.retryText
                retry.setOnClickListener { onRetryRequested?.invoke(holder.bindingAdapterPosition) }
            }
            is TextView -> {
                view.text = item.title
                // The typeface is set both ways so a recycled header view doesn't leave bold text
                // on a plain row.
                view.setTypeface(null, if (item is HeaderItem) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
