/*
 * Looks up the item image view inside the holder's item view each time it is called.
 */
package app.payment

import android.widget.ImageView
import resources.ViewIds

internal class ItemImageViewProviderImpl(
    private val holder: ItemViewHolder,
) : () -> ImageView {

    override fun invoke(): ImageView {
        return holder.itemView.findViewById(ViewIds.itemImage)
    }
}
