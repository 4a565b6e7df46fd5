/*
 * Shows one payment method entry as a RecyclerView row. The constructor inflates the payment
 * method item layout into the parent, and bind sets the row's click target, selected or normal
 * background, bank icon and info text.
 */
package app.payment

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import resources.DrawableIds
import resources.LayoutIds

class PaymentMethodViewHolder(
    viewGroup: ViewGroup,
    onClick: PaymentMethodClickListener
) : RecyclerView.ViewHolder(ViewInflater.inflate(viewGroup, LayoutIds.paymentMethodItem)) {

    val onClick: (PaymentMethod.Entry) -> Unit = onClick

    /**
     * The icon and text views are resolved on first access in bind, then reused on later rebinds.
     */
    val bankIcon: Lazy<Any> =
        lazy(ItemImageViewLookup(this))
    val bankInfo: Lazy<Any> =
        lazy(ItemTextViewLookup(this))

    fun bind(method: PaymentMethod.Entry, isSelected: Boolean) {
        // Replaced on every bind, so a recycled row reports the entry it currently shows.
        itemView.setOnClickListener { onClick.invoke(method) }

        val imageView = bankIcon.value as ImageView
        val textView = bankInfo.value as TextView

        val background = if (isSelected) DrawableIds.paymentMethodSelectedBackground else DrawableIds.paymentMethodBackground

        itemView.setBackground(
            ContextCompat.getDrawable(itemView.context, background)
        )

        ImageLoader.load(imageView, method.icon.value, DrawableIds.bankIconPlaceholder, 4)

        textView.text = method.info.text
    }
}
