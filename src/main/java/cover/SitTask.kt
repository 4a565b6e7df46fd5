package cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cardmodel.LandscapeCardData

/** The holder of the cover's single row: binding hands it to the callback, which fills it. */
class SitTask(itemView: View, private val callback: Callback) : RecyclerView.ViewHolder(itemView) {
    fun interface Callback {
        fun onBind(holder: SitTask)
    }

    var item: LandscapeCardData? = null
        private set

    fun bind() = callback.onBind(this)

    fun setItem(item: LandscapeCardData?) {
        this.item = item
    }
}
