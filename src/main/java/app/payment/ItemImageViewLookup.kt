/*
 * Looks up the item image view in a payment method row on every call, with no caching.
 */
package app.payment

import android.widget.ImageView
import resources.ViewIds

class ItemImageViewLookup(private val holder: PaymentMethodViewHolder) : () -> ImageView {
    override fun invoke(): ImageView = holder.itemView.findViewById(ViewIds.itemImage)
}
