/*
 * Puts a fixed 4 dp gap below every row of a RecyclerView.
 */
package listui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing between the rows of a card's list. */
class CardItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * 4 dp in pixels, truncated: at density 2.75 it gives 11.
     */
    private val gap = (4 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = gap
    }
}
