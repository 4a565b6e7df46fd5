/*
 * RecyclerView row for the new-card item. It inflates LayoutIds.newCardItem into the parent and
 * forwards every click on the row to the PurchaseWithNewCardAction.
 */
package app.payment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resources.LayoutIds

class PaymentViewHolder(
    viewGroup: ViewGroup,
    onClick: PurchaseWithNewCardAction,
) : RecyclerView.ViewHolder(
    ViewInflater.inflate(
        viewGroup, LayoutIds.newCardItem
    )
) {
    init {
        val v = itemView
        v.setOnClickListener(View.OnClickListener { it: View? -> onClick.invoke()})
    }
}
