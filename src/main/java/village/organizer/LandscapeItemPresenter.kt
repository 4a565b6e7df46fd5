package village.organizer

import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import i18n.Localizer
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItem
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItemEntry

/** A landscape in a row of the TV browser: its place in its category, the category and the landscape. */
class CategoryItemRow(val index: Int, val category: CategoryItemEntry, val item: CategoryItem)

/** The TV browser's landscape card: thumbnail and title (a locked one names the full version); clicks go to the listener. */
class LandscapeItemPresenter(private val listener: ItemActionListener) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Leanback's card reads its styles from Leanback's theme, which the organizer's own theme lacks.
        val card = ImageCardView(android.view.ContextThemeWrapper(parent.context, yo.app.R.style.Theme_Leanback))
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val row = item as CategoryItemRow
        val card = viewHolder.view as ImageCardView
        card.titleText = row.item.title
        card.contentText = if (row.item.isLocked) Localizer.translate("Full Version") else null
        card.contentDescription = row.item.landscapeId
        val size = card.resources.displayMetrics.density * 200
        card.setMainImageDimensions(size.toInt(), size.toInt())
        card.setOnClickListener { listener.onItemClick(row.index, row.item) }
        card.setOnLongClickListener { listener.onItemLongClick(row.index, row.item) }
        card.setOnFocusChangeListener { _, focused -> if (focused) listener.onItemSelected(row.item) }
        val image: ImageView = card.mainImageView ?: return
        listener.loadThumbnail(row.index, row.item, image)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}
