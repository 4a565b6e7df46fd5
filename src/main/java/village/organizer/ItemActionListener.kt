package village.organizer

import android.widget.ImageView
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItem

/** What the TV browser's landscape cards do: click, long click, selection, thumbnail loading. */
interface ItemActionListener {
    fun onItemClick(horizontalIndex: Int, item: CategoryItem)

    fun onItemLongClick(horizontalIndex: Int, item: CategoryItem): Boolean

    fun onItemSelected(item: CategoryItem)

    fun loadThumbnail(horizontalIndex: Int, item: CategoryItem, thumbnail: ImageView)
}
